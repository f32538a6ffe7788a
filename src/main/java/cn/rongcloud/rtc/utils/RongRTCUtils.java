/*
 * Provides static helpers and process-wide media flags for the RTC SDK. setDebugParameter and
 * setBlacklistDeviceForOpenSLESUsage overwrite the shared static flags, which other code reads
 * directly. setDefaultRate maps a video profile to a minimum and maximum bitrate and installs a
 * new RongRTCConfig through CenterManager. The rest are independent helpers: an HTTP download
 * stream, BigDecimal rounding, a shell command run with a 20-second limit, and locale-fixed
 * formatting.
 */
package cn.rongcloud.rtc.utils;

import cn.rongcloud.rtc.CenterManager;
import cn.rongcloud.rtc.RongRTCConfig;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;
import java.util.concurrent.TimeoutException;

public class RongRTCUtils {
    /**
     * setDebugParameter logs this as a boolean by comparing it with 2, so any value other than 2
     * prints as true.
     */
    public static int isCaptureToTextureAvailable = 0;
    public static boolean isMediaStreamTiny = true;
    public static boolean hdEncoder = true;
    public static boolean hdDecoder = true;
    public static boolean mediaCodecHighProfile = true;
    public static boolean blacklistDeviceForOpenSLESUsage = true;
    public static boolean VIDEOMODE;
    /**
     * Only the connect timeout is set, to 3 seconds. The caller owns the returned stream and its
     * connection, and HTTP error responses surface as an IOException from getInputStream.
     */
    public static InputStream downLoadFromUrl(String urlStr) throws IOException {
        URL url = new URL(urlStr);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setConnectTimeout(3000);
        conn.setRequestProperty("User-Agent", "Mozilla/4.0 (compatible; MSIE 5.0; Windows NT; DigExt)");
        return conn.getInputStream();
    }

    public static String byteArrayToStr(byte[] data) {
        if(data == null){
            return null;
        }
        // Decodes the bytes with the platform default charset.
        return new String(data);
    }
    /**
     * new BigDecimal(double) keeps the exact binary value, which is then divided to 4 places with
     * half-up rounding; for example div(1, 3) gives 0.3333. A zero divisor throws
     * ArithmeticException.
     */
    public static double div(double d1, double d2) {
        BigDecimal bd1 = new BigDecimal(d1);
        BigDecimal bd2 = new BigDecimal(d2);
        return bd1.divide(bd2, 4, RoundingMode.HALF_UP).doubleValue();
    }

    public static double formatDouble4(double d) {
        BigDecimal bigDecimal = new BigDecimal(d);
        // Rounds to 4 places half-up, so 1.23457 becomes 1.2346.
        return bigDecimal.setScale(4, RoundingMode.HALF_UP).doubleValue();
    }
    public static int getInt(double v) {
        BigDecimal bigDecimal = new BigDecimal(v);
        // Rounds half away from zero, so 2.5 gives "3" and -2.5 gives "-3". A result outside the
        // int range makes parseInt throw NumberFormatException.
        String tmp = bigDecimal.setScale(0, BigDecimal.ROUND_HALF_UP).toString();
        return Integer.parseInt(tmp);
    }
    /**
     * Starts the command and waits for it on a Worker thread for at most 20 seconds. It returns
     * the process once it has exited; otherwise it destroys the process and returns null.
     */
    public static Process executeCommand(final String command) throws IOException, InterruptedException, TimeoutException {
        final int TIMEOUT_MILLIS = 20 * 1000;
        final Process process = Runtime.getRuntime().exec(command);
        Worker worker = new Worker(process);
        worker.start();

        try {
            worker.join(TIMEOUT_MILLIS);
            // Worker sets exit only after waitFor returns, so null here means the join timed out.
            if (worker.exit != null) {
                return process;
            }
        } catch (InterruptedException e) {
            // Stops the waiting worker and restores this thread's interrupt flag, then falls
            // through to destroy the process.
            worker.interrupt();
            Thread.currentThread().interrupt();
        }
        // Timed out or interrupted: kill the process
        process.destroy();
        return null;
    }

    /**
     * Each profile maps to a fixed min/max pair; for example 720P_30f gives 1070 and 3750. The
     * matching 24f and 30f profiles of each resolution share one pair.
     */
    static public void setDefaultRate(RongRTCConfig.RongRTCVideoProfile profile) {
        int maxRate = -1;
        int minRate = -1;

        switch (profile) {
            case RONGRTC_VIDEO_PROFILE_144P_15f:
                maxRate = 350;
                minRate = 120;
                break;
            case RONGRTC_VIDEO_PROFILE_144P_24f:
            case RONGRTC_VIDEO_PROFILE_144P_30f:
                maxRate = 520;
                minRate = 180;
                break;
            case RONGRTC_VIDEO_PROFILE_240P_15f_1:
                maxRate = 300;
                minRate = 100;
                break;
            case RONGRTC_VIDEO_PROFILE_240P_15f:
                maxRate = 500;
                minRate = 150;
                break;
            case RONGRTC_VIDEO_PROFILE_240P_24f_1:
            case RONGRTC_VIDEO_PROFILE_240P_30f_1:
            case RONGRTC_VIDEO_PROFILE_240P_24f:
            case RONGRTC_VIDEO_PROFILE_240P_30f:
                maxRate = 750;
                minRate = 220;
                break;
            case RONGRTC_VIDEO_PROFILE_360P_15f_1:
                maxRate = 650;
                minRate = 200;
                break;
            case RONGRTC_VIDEO_PROFILE_360P_24f_1:
            case RONGRTC_VIDEO_PROFILE_360P_30f_1:
                maxRate = 970;
                minRate = 300;
                break;
            case RONGRTC_VIDEO_PROFILE_360P_15f_2:
                maxRate = 800;
                minRate = 250;
                break;
            case RONGRTC_VIDEO_PROFILE_360P_24f_2:
            case RONGRTC_VIDEO_PROFILE_360P_30f_2:
                maxRate = 1200;
                minRate = 370;
                break;
            case RONGRTC_VIDEO_PROFILE_480P_15f_1:
                maxRate = 1000;
                minRate = 350;
                break;
            case RONGRTC_VIDEO_PROFILE_480P_24f_1:
            case RONGRTC_VIDEO_PROFILE_480P_30f_1:
                maxRate = 1500;
                minRate = 520;
                break;
            case RONGRTC_VIDEO_PROFILE_480P_15f_2:
                maxRate = 1200;
                minRate = 400;
                break;
            case RONGRTC_VIDEO_PROFILE_480P_24f_2:
            case RONGRTC_VIDEO_PROFILE_480P_30f_2:
                maxRate = 1800;
                minRate = 600;
                break;
            case RONGRTC_VIDEO_PROFILE_720P_15f:
                maxRate = 2500;
                minRate = 750;
                break;
            case RONGRTC_VIDEO_PROFILE_720P_24f:
            case RONGRTC_VIDEO_PROFILE_720P_30f:
                maxRate = 3750;
                minRate = 1070;
                break;
            case RONGRTC_VIDEO_PROFILE_1080P_15f:
                maxRate = 4500;
                minRate = 1500;
                break;
            case RONGRTC_VIDEO_PROFILE_1080P_24f:
            case RONGRTC_VIDEO_PROFILE_1080P_30f:
                maxRate = 6750;
                minRate = 2250;
                break;
        }

        // Only a matched profile builds a config with these rates and hands it to CenterManager.
        // An unmatched profile leaves both rates at -1 and logs an error instead.
        if (maxRate > 0 && minRate > 0) {
            RongRTCConfig config = new RongRTCConfig.Builder().setMinRate(minRate).setMaxRate(maxRate).build();
            CenterManager.getInstance().setRTCConfig(config);
        } else if (maxRate == -1 || minRate == -1) {
            FinLog.e("RongRTCUtils", "RongRTCVideoProfile 无效参数!");
        }
    }

    /**
     * Blocks on waitFor and records the exit code, so executeCommand can tell a finished process
     * from a timeout.
     */
    private static class Worker extends Thread {
        private final Process process;
        private Integer exit;

        private Worker(Process process) {
            this.process = process;
        }

        public void run() {
            try {
                exit = process.waitFor();
            } catch (InterruptedException ignore) {
                return;
            }
        }
    }

    public static String StringFormat(String format, Object... args) {
        // Locale.ENGLISH keeps digits and decimal separators the same whatever the device locale
        // is.
        return String.format(Locale.ENGLISH, format, args);
    }

    static public void setDebugParameter(int isCaptureToTextureAvailable, boolean hdEncoder, boolean hdDecoder, boolean mediaCodecHighProfile) {
        // Overwrites the shared static flags for all later readers; no value is checked before it
        // is stored.
        RongRTCUtils.isCaptureToTextureAvailable = isCaptureToTextureAvailable;
        RongRTCUtils.hdEncoder = hdEncoder;
        RongRTCUtils.hdDecoder = hdDecoder;
        RongRTCUtils.mediaCodecHighProfile = mediaCodecHighProfile;
        FinLog.d("RongRTCUtil", "isCaptureToTextureAvailable" + " :" + (isCaptureToTextureAvailable != 2)
                + ", " + "hdEncoder" + " :" + RongRTCUtils.hdEncoder
                + ", " + "hdDecoder" + " :" + RongRTCUtils.hdDecoder
                + ", " + "mediaCodecHighProfile" + " :" + RongRTCUtils.mediaCodecHighProfile);
    }

    static public void setBlacklistDeviceForOpenSLESUsage(boolean blacklistDeviceForOpenSLESUsage) {
        RongRTCUtils.blacklistDeviceForOpenSLESUsage = blacklistDeviceForOpenSLESUsage;
    }

    public static boolean customRate;
}
