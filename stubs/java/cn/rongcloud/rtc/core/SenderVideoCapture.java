// Stand-in for the media engine's capturer of app-supplied texture frames (no real media).
package cn.rongcloud.rtc.core;

/**
 * Each texture frame the app pushes goes to its source on the caller's thread.
 */
public class SenderVideoCapture extends VideoCapturer {
    public SenderVideoCapture() {
    }

    public void onTextureFrameCaptured(int width, int height, int textureId, float[] transformMatrix,
                                       int rotation, long timestamp) {
        deliverFrame(width, height, textureId);
    }
}
