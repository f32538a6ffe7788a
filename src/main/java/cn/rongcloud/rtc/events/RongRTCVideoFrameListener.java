package cn.rongcloud.rtc.events;

/**
 * Sees each captured texture frame.
 */
public interface RongRTCVideoFrameListener {
    /**
     * @return the texture to use for this frame
     */
    int processVideoFrame(int textureId, int width, int height);
}
