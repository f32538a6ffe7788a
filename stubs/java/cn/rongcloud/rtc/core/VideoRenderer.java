// Stand-in for the media engine's video renderer (no real media).
package cn.rongcloud.rtc.core;

/**
 * A sink of a VideoTrack: each frame the track gets goes to callbacks.renderFrame.
 */
public class VideoRenderer {
    public final Callbacks callbacks;

    public VideoRenderer(Callbacks callbacks) {
        this.callbacks = callbacks;
    }

    public interface Callbacks {
        void renderFrame(I420Frame frame);
    }

    /**
     * A blank frame: its size and, for texture frames, the texture id (0 otherwise).
     */
    public static class I420Frame {
        public final int width;
        public final int height;
        public final int textureId;

        public I420Frame(int width, int height, int textureId) {
            this.width = width;
            this.height = height;
            this.textureId = textureId;
        }

        @Override
        public String toString() {
            return width + "x" + height + ":" + textureId;
        }
    }
}
