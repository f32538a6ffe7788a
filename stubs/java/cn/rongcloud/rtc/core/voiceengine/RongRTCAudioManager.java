// Stand-in for the media engine's audio manager settings (no real media).
package cn.rongcloud.rtc.core.voiceengine;

/**
 * Keeps whether this device is blacklisted for OpenSL ES (true: do not use OpenSL ES).
 */
public class RongRTCAudioManager {
    private static volatile boolean blacklistDeviceForOpenSLESUsage;

    public static void setBlacklistDeviceForOpenSLESUsage(boolean enable) {
        blacklistDeviceForOpenSLESUsage = enable;
    }

    public static boolean isBlacklistDeviceForOpenSLESUsage() {
        return blacklistDeviceForOpenSLESUsage;
    }
}
