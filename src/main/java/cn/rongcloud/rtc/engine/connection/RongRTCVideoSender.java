/*
 * Holds the width, height and frame rate of video the app produces itself, fixed at construction
 * and with no accessors.
 */
package cn.rongcloud.rtc.engine.connection;

/**
 * Video the app sends itself, with the size and frame rate it was made with.
 */
public class RongRTCVideoSender {
    private final int width;
    private final int height;
    private final int frameRate;

    public RongRTCVideoSender(int width, int height, int frameRate) {
        this.width = width;
        this.height = height;
        this.frameRate = frameRate;
    }
}
