/*
 * Robolectric tests of RongRTCConfig's builder and video profiles, the RongRTCUtils helpers,
 * RTCErrorCode lookup and the FileLogUtil file log. Some cases depend on static state in
 * RongRTCUtils and CenterManager, so they set that state first instead of assuming a fresh
 * process.
 */
package cn.rongcloud.rtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import cn.rongcloud.rtc.RongRTCConfig.RongRTCVideoCodecs;
import cn.rongcloud.rtc.RongRTCConfig.RongRTCVideoProfile;
import cn.rongcloud.rtc.utils.FileLogUtil;
import cn.rongcloud.rtc.utils.RongRTCUtils;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConfigAndUtilsTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void builderValuesReachConfig() {
        // Later calls override earlier ones, except that videoCodecs(null) leaves VP8 in place.
        // Audio-only shows up as isVideoClosed.
        RongRTCConfig.Builder builder = new RongRTCConfig.Builder().setAudioOnly(true).enableTinyStream(true)
                .videoCodecs(RongRTCVideoCodecs.VP8).videoCodecs(null).setMinRate(150).setMaxRate(900)
                .setCameraDisplayOrientation(90).setFrameOrientation(270).setAudioBitratePercent(0.5);
        RongRTCConfig config = builder.build();
        // Changing the builder after build() must not alter the config already built, while a
        // second build picks up H264.
        builder.setMaxRate(1).videoCodecs(RongRTCVideoCodecs.H264);
        assertTrue(config.isEnableTinyStream());
        assertTrue(config.isVideoClosed());
        assertSame(RongRTCVideoCodecs.VP8, config.getVideoCodecs());
        assertEquals(RongRTCConfig.CONNECTION_VIDEO_CODECS_VP8, config.getConnectionCodecs());
        assertEquals(150, config.getMinRate());
        assertEquals(900, config.getMaxRate());
        assertEquals(90, config.getCameraDisplayOrientation());
        assertEquals(270, config.getFrameOrientation());
        assertEquals(0.5, config.getAudioBitratePercent(), 0);
        assertEquals(RongRTCConfig.CONNECTION_VIDEO_CODECS_H264, builder.build().getConnectionCodecs());

        // With no codec chosen, getVideoCodecs is null, yet the connection codec falls back to
        // H264.
        RongRTCConfig defaults = new RongRTCConfig.Builder().build();
        assertNull(defaults.getVideoCodecs());
        assertEquals(RongRTCConfig.CONNECTION_VIDEO_CODECS_H264, defaults.getConnectionCodecs());
        assertEquals(480, defaults.getVideoWidth());
        assertEquals(640, defaults.getVideoHeight());
        assertEquals(15, defaults.getVideoFps());
        assertEquals(100, defaults.getMinRate());
        assertEquals(500, defaults.getMaxRate());
        assertEquals(-1, defaults.getFrameOrientation());
        assertEquals(0.8, defaults.getAudioBitratePercent(), 0);
    }

    @Test
    public void videoProfileGivesSizeFpsAndDefaultRates() {
        // customRate is static and may have been set elsewhere. Clearing it lets videoProfile
        // apply the profile's default rates.
        RongRTCUtils.customRate = false;
        RongRTCConfig config = new RongRTCConfig.Builder().videoProfile(RongRTCVideoProfile.RONGRTC_VIDEO_PROFILE_720P_24f)
                .videoProfile(null).build();
        assertSame(RongRTCVideoProfile.RONGRTC_VIDEO_PROFILE_720P_24f, config.getVideoProfile());
        assertEquals(720, config.getVideoWidth());
        assertEquals(1280, config.getVideoHeight());
        assertEquals(24, config.getVideoFps());
        // setDefaultRate hands CenterManager a config of its own with the profile's rates.
        RongRTCConfig rates = CenterManager.getInstance().getRTCConfig();
        // The 720p 24 fps profile's default rates are min 1070 and max 3750.
        assertEquals(1070, rates.getMinRate());
        assertEquals(3750, rates.getMaxRate());

        RongRTCUtils.setDefaultRate(RongRTCVideoProfile.RONGRTC_VIDEO_PROFILE_INVALID);
        // An invalid profile leaves CenterManager holding the very same config object.
        assertSame(rates, CenterManager.getInstance().getRTCConfig());

        // Once a rate was set by hand, no later profile sets default rates.
        RongRTCConfig custom = new RongRTCConfig.Builder().setMaxRate(2000)
                .videoProfile(RongRTCVideoProfile.RONGRTC_VIDEO_PROFILE_1080P_30f).build();
        // 2000 survives the 1080p profile set after it, while the profile still sets the height to
        // 1920.
        assertEquals(2000, custom.getMaxRate());
        assertEquals(1920, custom.getVideoHeight());
        // videoProfile is called without build(). The check shows that no new rate config reaches
        // CenterManager while customRate is set.
        new RongRTCConfig.Builder().videoProfile(RongRTCVideoProfile.RONGRTC_VIDEO_PROFILE_144P_15f);
        assertSame(rates, CenterManager.getInstance().getRTCConfig());
    }

    @Test
    public void utilitiesAndErrorCodes() {
        // div rounds to four decimals: 1/3 gives 0.3333, and 2/3 rounds up to 0.6667.
        assertEquals(0.3333, RongRTCUtils.div(1, 3), 0);
        assertEquals(0.6667, RongRTCUtils.div(2, 3), 0);
        assertEquals(1.2346, RongRTCUtils.formatDouble4(1.23456), 0);
        // getInt rounds half away from zero: 2.5 gives 3 and -2.5 gives -3, where Math.round would
        // give -2.
        assertEquals(3, RongRTCUtils.getInt(2.5));
        assertEquals(-3, RongRTCUtils.getInt(-2.5));
        assertNull(RongRTCUtils.byteArrayToStr(null));
        assertEquals("abc", RongRTCUtils.byteArrayToStr("abc".getBytes(StandardCharsets.UTF_8)));
        Locale locale = Locale.getDefault();
        try {
            // Under a German locale %.1f would print "1,5". StringFormat must still give "1.5",
            // and finally restores the default locale.
            Locale.setDefault(Locale.GERMANY);
            assertEquals("1.5", RongRTCUtils.StringFormat("%.1f", 1.5));
        } finally {
            Locale.setDefault(locale);
        }

        // An unknown code gives UNKNOWN_ERROR rather than null.
        assertSame(RTCErrorCode.RongRTCCodeHeaderMissing, RTCErrorCode.valueOf(41005));
        assertSame(RTCErrorCode.RongRTCCodeJoinRepeatedRoom, RTCErrorCode.valueOf(40005));
        assertSame(RTCErrorCode.RongRTCCodeRoomNumberHasIllegalCharacter, RTCErrorCode.valueOf(50004));
        assertSame(RTCErrorCode.UNKNOWN_ERROR, RTCErrorCode.valueOf(12345));
        assertEquals("RTCErrorCode{code: 2, reason: 'http error'}", RTCErrorCode.valueOf(2).toString());
    }

    @Test
    public void fileLogAppendsTimestampedEntriesOnceEnabled() throws Exception {
        File log = new File(folder.getRoot(), "a/b/rtc.log");
        // Before setFileLog, write creates no file, not even at the default external-storage path.
        FileLogUtil.write("before");
        assertFalse(new File(Environment.getExternalStorageDirectory(), "RongRTC/Log/Log.log").exists());
        // The parent directories a/b do not exist beforehand; the log must create them.
        FileLogUtil.setFileLog(log.getPath());
        FileLogUtil.write("one");
        // setFileLog(null) does not turn logging off: "two" still lands in the same file.
        FileLogUtil.setFileLog(null);
        FileLogUtil.write("two");
        String text = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
        String stamp = "\\[\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}\\]";
        // Each entry is a newline, a bracketed stamp of date and time to the second, then the
        // bracketed text. The whole file must match, so "before" was never written.
        assertTrue(text, text.matches("\n" + stamp + "\\[one\\]\n" + stamp + "\\[two\\]"));

        // delete removes the file but leaves its directory in place.
        FileLogUtil.delete();
        assertFalse(log.exists());
        assertTrue(log.getParentFile().isDirectory());
    }
}
