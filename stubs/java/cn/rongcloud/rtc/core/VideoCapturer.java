// Stand-in for the media engine's video capturer supertype (no real media).
package cn.rongcloud.rtc.core;

/**
 * Common supertype of the capturers: it delivers its frames to the VideoSource made for it by
 * RongRTCConnectionFactory.createVideoSource.
 */
public abstract class VideoCapturer {
    private volatile VideoSource source;

    VideoCapturer() {
    }

    void setSource(VideoSource source) {
        this.source = source;
    }

    void deliverFrame(int width, int height, int textureId) {
        VideoSource videoSource = source;
        if (videoSource != null) {
            videoSource.onFrameCaptured(width, height, textureId);
        }
    }
}
