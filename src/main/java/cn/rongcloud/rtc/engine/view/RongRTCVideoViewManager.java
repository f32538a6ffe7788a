/*
 * Single shared instance that attaches views to tracks and remembers each view with its
 * "userId_tag" label until release(). Both render entry points go through render(), which passes
 * the lazily made shared EGL context to the view. release() detaches every kept view, forgets them
 * and frees the shared EGL base; the next getBaseContext() makes a fresh one.
 */
package cn.rongcloud.rtc.engine.view;

import cn.rongcloud.rtc.core.EglBase;
import cn.rongcloud.rtc.core.VideoTrack;
import cn.rongcloud.rtc.utils.FinLog;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Attaches video views to tracks and keeps them, with their user and tag, until release(). Owns
 * the shared EGL base whose context the views and the connection factory use.
 */
public class RongRTCVideoViewManager {
    private static final String TAG = "RongRTCVideoViewManager";
    /**
     * Created eagerly; the constructor is private, so getInstance() is the only way in.
     */
    private static final RongRTCVideoViewManager instance = new RongRTCVideoViewManager();

    /** Rendered views, with "userId_tag" of what they show. */
    private final Map<RongRTCVideoView, String> videoViews = new LinkedHashMap<>();
    private EglBase rootEglBase;

    private RongRTCVideoViewManager() {
    }

    public static RongRTCVideoViewManager getInstance() {
        return instance;
    }

    public void renderLocalVideoView(VideoTrack videoTrack, RongRTCVideoView videoView, String userId, String tag) {
        render(videoTrack, videoView, userId, tag);
    }

    public void renderRemoteVideoView(VideoTrack videoTrack, RongRTCVideoView videoView, String userId, String tag) {
        render(videoTrack, videoView, userId, tag);
    }

    private void render(VideoTrack videoTrack, RongRTCVideoView videoView, String userId, String tag) {
        // A null track or view is ignored silently, with no callback.
        if (videoTrack == null || videoView == null) {
            return;
        }
        FinLog.v(TAG, "render " + videoTrack + " for " + userId + "_" + tag);
        // The view adds its renderer through RongRTCPubSubClient.renderVideoTrack.
        videoView.attach(videoTrack, userId, tag, getBaseContext());
        synchronized (this) {
            // Keyed by view, so rendering the same view again replaces its label instead of adding
            // an entry.
            videoViews.put(videoView, userId + "_" + tag);
        }
    }

    /**
     * The context of the shared EGL base, made on first use.
     */
    public synchronized EglBase.Context getBaseContext() {
        // Made on first request, including after release() has dropped the old one.
        if (rootEglBase == null) {
            rootEglBase = EglBase.create();
        }
        return rootEglBase.getEglBaseContext();
    }

    /**
     * Releases the kept views and the shared EGL base.
     */
    public synchronized void release() {
        // Runs under this object's monitor, so the map put in render() waits until the walk and
        // clear are done.
        for (RongRTCVideoView videoView : videoViews.keySet()) {
            videoView.release();
        }
        videoViews.clear();
        if (rootEglBase != null) {
            rootEglBase.release();
            rootEglBase = null;
        }
    }
}
