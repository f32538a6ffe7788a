// Stand-in for the media engine's video track (no real media).
package cn.rongcloud.rtc.core;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Hands the frames of its source to its renderers while enabled, and counts them
 * (one packet per frame, I420 size in bytes).
 */
public class VideoTrack extends MediaStreamTrack {
    private final List<VideoRenderer> renderers = new CopyOnWriteArrayList<>();

    public VideoTrack(String id) {
        super(id);
    }

    public void addRenderer(VideoRenderer renderer) {
        if (renderer != null && !renderers.contains(renderer)) {
            renderers.add(renderer);
        }
    }

    public void removeRenderer(VideoRenderer renderer) {
        renderers.remove(renderer);
    }

    void onFrame(VideoRenderer.I420Frame frame) {
        if (!enabled()) {
            return;
        }
        count((long) frame.width * frame.height * 3 / 2);
        for (VideoRenderer renderer : renderers) {
            renderer.callbacks.renderFrame(frame);
        }
    }
}
