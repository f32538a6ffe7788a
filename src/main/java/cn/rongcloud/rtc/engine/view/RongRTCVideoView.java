/*
 * Renders one video track as a custom View. attach() ties the view to a track through a fresh EGL
 * context and renderer; renderFrame() on engine threads keeps the newest frame and schedules a
 * redraw; onDraw() on the UI thread fits that frame into the view. One lock guards the track,
 * renderer and EGL base, so attach and release from different threads do not interleave. The
 * per-frame fields are volatile and read without the lock.
 */
package cn.rongcloud.rtc.engine.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import cn.rongcloud.rtc.CenterManager;
import cn.rongcloud.rtc.core.EglBase;
import cn.rongcloud.rtc.core.VideoRenderer;
import cn.rongcloud.rtc.core.VideoTrack;
import cn.rongcloud.rtc.stream.RongRTCPubSubClient;
import cn.rongcloud.rtc.utils.FinLog;

/**
 * Shows the frames of one video track. Frames arrive on engine threads; the view keeps the last
 * one and redraws through postInvalidate. It is attached to a track by RongRTCVideoViewManager
 * and detached by release(), and can be attached again afterwards.
 */
public class RongRTCVideoView extends View implements VideoRenderer.Callbacks {
    private static final String TAG = "RongRTCVideoView";

    /**
     * Guards videoTrack, videoRenderer and eglBase only; the frame and flags are volatile instead,
     * so renderFrame never takes this lock.
     */
    private final Object lock = new Object();
    private final Paint framePaint = new Paint();
    private VideoTrack videoTrack;
    private VideoRenderer videoRenderer;
    private EglBase eglBase;
    private volatile String userId;
    private volatile String tag;
    private volatile boolean allowRenderer = true;
    private volatile boolean mirror;
    private volatile boolean firstFrameDrawn;
    /**
     * Newest frame only: each arrival replaces the previous one, whether or not it was drawn.
     */
    private volatile VideoRenderer.I420Frame frame;

    public RongRTCVideoView(Context context) {
        super(context);
        framePaint.setColor(Color.BLACK);
    }

    /**
     * Detaches from the previous track, if any, sets up this view's EGL context sharing
     * {@code sharedContext} and adds the view's renderer to {@code track} through
     * RongRTCPubSubClient.renderVideoTrack. When the EGL context cannot be made the failure goes
     * to CenterManager.onCreateEglFailed and the view stays detached.
     */
    void attach(VideoTrack track, String userId, String tag, EglBase.Context sharedContext) {
        synchronized (lock) {
            // release() takes the same lock, and Java monitors are reentrant, so this nested call
            // does not block; the old track loses its renderer before the new one is set.
            release();
            this.userId = userId;
            this.tag = tag;
            try {
                eglBase = EglBase.create(sharedContext);
            } catch (RuntimeException e) {
                FinLog.e(TAG, "create EGL context failed: " + e.getMessage());
                CenterManager.getInstance().onCreateEglFailed(userId, tag, e);
                // userId and tag stay set, but no track or EGL base is kept, so a later release()
                // has nothing to undo.
                return;
            }
            // Reset so that the first frame of the new track is reported again.
            firstFrameDrawn = false;
            videoTrack = track;
            videoRenderer = new VideoRenderer(this);
            RongRTCPubSubClient.getInstance().renderVideoTrack(track, videoRenderer);
        }
    }

    /**
     * Detaches the view from its track and releases its EGL context. Can be called again and from
     * any thread.
     */
    public void release() {
        synchronized (lock) {
            if (videoTrack != null) {
                videoTrack.removeRenderer(videoRenderer);
                videoTrack = null;
                videoRenderer = null;
            }
            if (eglBase != null) {
                eglBase.release();
                eglBase = null;
            }
        }
    }

    @Override
    public void renderFrame(VideoRenderer.I420Frame frame) {
        if (!allowRenderer) {
            return;
        }
        this.frame = frame;
        // Reports with the userId and tag of the current attach.
        if (!firstFrameDrawn) {
            firstFrameDrawn = true;
            CenterManager.getInstance().onFirstFrameDraw(userId, tag);
        }
        // postInvalidate works off the UI thread; frames that arrive faster than draws simply
        // overwrite one another.
        postInvalidate();
    }

    /**
     * @param allowRenderer true: keep rendering, false: drop frames
     */
    public void setAllowRenderer(boolean allowRenderer) {
        this.allowRenderer = allowRenderer;
    }

    /**
     * Drops the kept frame.
     */
    public void clearScreen() {
        frame = null;
        postInvalidate();
    }

    /**
     * Mirrors the picture horizontally (front camera). Callable from any thread.
     */
    public void setMirror(boolean mirror) {
        this.mirror = mirror;
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Read once, so another thread swapping or clearing the frame mid-draw cannot change the
        // sizes between the check and the maths.
        VideoRenderer.I420Frame current = frame;
        // Also keeps the divisions below away from zero.
        if (current == null || current.width <= 0 || current.height <= 0) {
            return;
        }
        // The frame is fitted into the view, keeping its aspect ratio.
        float scale = Math.min((float) getWidth() / current.width, (float) getHeight() / current.height);
        // Example: for a 1280x720 view and a 640x480 frame, scale = min(2.0, 1.5) = 1.5, so w =
        // 960, h = 720, left = 160 and top = 0, a centred box with bars at the sides.
        float w = current.width * scale;
        float h = current.height * scale;
        float left = (getWidth() - w) / 2;
        float top = (getHeight() - h) / 2;
        canvas.save();
        if (mirror) {
            // Flipping about the view centre mirrors the fitted box in place; save and restore
            // keep the flip from reaching later drawing.
            canvas.scale(-1f, 1f, getWidth() / 2f, getHeight() / 2f);
        }
        canvas.drawRect(left, top, left + w, top + h, framePaint);
        canvas.restore();
    }
}
