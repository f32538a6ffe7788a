// Stand-in for the media engine's hardware video encoder probe (no real media).
package cn.rongcloud.rtc.core;

/**
 * The stand-in has no hardware codecs.
 */
public class MediaCodecVideoEncoder {
    public static boolean isH264HwSupported() {
        // Always false here, while the engine checks the device's encoders.
        return false;
    }
}
