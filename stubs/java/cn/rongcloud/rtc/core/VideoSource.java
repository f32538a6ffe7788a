// Stand-in for the media engine's video source (no real media).
package cn.rongcloud.rtc.core;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Takes the frames of its capturer and hands them to its tracks, sized by adaptOutputFormat once
 * that is set. The frame rate given there is kept but frames are not dropped.
 */
public class VideoSource {
    private final List<VideoTrack> tracks = new CopyOnWriteArrayList<>();
    private volatile int outputWidth;
    private volatile int outputHeight;
    private volatile int outputFps;
    private volatile boolean disposed;

    VideoSource() {
    }

    public void adaptOutputFormat(int width, int height, int fps) {
        this.outputWidth = width;
        this.outputHeight = height;
        this.outputFps = fps;
    }

    void addTrack(VideoTrack track) {
        tracks.add(track);
    }

    void onFrameCaptured(int width, int height, int textureId) {
        if (disposed) {
            return;
        }
        int w = outputWidth > 0 ? outputWidth : width;
        int h = outputHeight > 0 ? outputHeight : height;
        VideoRenderer.I420Frame frame = new VideoRenderer.I420Frame(w, h, textureId);
        for (VideoTrack track : tracks) {
            track.onFrame(frame);
        }
    }

    /**
     * After this no frame goes to the tracks.
     */
    public void dispose() {
        disposed = true;
        tracks.clear();
    }
}
