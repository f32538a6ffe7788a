// Stand-in for the media engine's manually fed capturer (no real media).
package cn.rongcloud.rtc.core;

/**
 * Fed by a camera capturer it observes (setManualCaptureDataObserver); while started it passes
 * the camera's frames on to its own source.
 */
public class ManualVideoCapture extends VideoCapturer {
    private volatile boolean started;

    public ManualVideoCapture() {
    }

    public void startCapture(int width, int height, int framerate) {
        started = true;
    }

    public void stopCapture() {
        started = false;
    }

    void onFrameCaptured(int width, int height, int textureId) {
        if (started) {
            deliverFrame(width, height, textureId);
        }
    }
}
