/*
 * A remote audio/video stream that binds a received video track to a display view, and records its
 * subscription state and simulcast choice. Rendering starts through the video view manager once
 * both the track and the view are set, in either order: whichever setter runs second makes the
 * render call. Releasing the stream, or setting its state back to INIT, releases the bound view.
 * RongRTCRemoteUser rewrites the simulcast value of video streams before it subscribes to them
 * again.
 */
package cn.rongcloud.rtc.stream.remote;

import android.util.Log;

import cn.rongcloud.rtc.core.VideoTrack;
import cn.rongcloud.rtc.engine.view.RongRTCVideoView;
import cn.rongcloud.rtc.engine.view.RongRTCVideoViewManager;
import cn.rongcloud.rtc.stream.MediaType;
import cn.rongcloud.rtc.stream.ResourceState;
import cn.rongcloud.rtc.stream.RongRTCAVInputStreamState;
import cn.rongcloud.rtc.stream.RongRTCStream;

/**
 * 远端流
 */
public class RongRTCAVInputStream extends RongRTCStream {
    private static final String TAG = "RongRTCAVInputStream";
    private VideoTrack videoTrack;
    /**
     * The default "2" is the same value exchangeStreamToTinyStream sets, while
     * exchangeStreamToNormalStream sets "1".
     */
    private String simulcast = "2";
    private RongRTCVideoView rongRTCVideoView;
    private RongRTCAVInputStreamState inputStreamState = RongRTCAVInputStreamState.INIT;

    public RongRTCAVInputStream(String msid, MediaType mediaType, String mediaUrl, String mediaId, String userId, ResourceState state) {
        super(msid, mediaType, mediaUrl, mediaId, userId, state);
    }

    public void setRongRTCVideoTrack(VideoTrack videoTrack) {
        Log.i(TAG, "setRongRTCVideoTrack()");
        this.videoTrack = videoTrack;
        if (rongRTCVideoView != null) {
            // The track has arrived after the view, so rendering starts here. With no view yet,
            // setRongRTCVideoView starts it later.
            RongRTCVideoViewManager.getInstance().renderRemoteVideoView(this.videoTrack, rongRTCVideoView, getUserId(), getTag());
        }
    }

    public void setRongRTCVideoView(RongRTCVideoView videoView) {
        Log.i(TAG, "setRongRTCVideoView()");
        this.rongRTCVideoView = videoView;
        if (videoTrack != null) {
            // The mirror case: the view arrives after the track. Calling both setters renders
            // twice with the same track and view.
            RongRTCVideoViewManager.getInstance().renderRemoteVideoView(this.videoTrack, this.rongRTCVideoView, getUserId(), getTag());
        }
    }

    public RongRTCVideoView getRongRTCVideoView() {
        return rongRTCVideoView;
    }

    /**
     * 设置 View 的渲染状态
     *
     * @param isDisplay true ：继续渲染，false：停止渲染
     */
    public void setVideoDisplayRenderer(final boolean isDisplay) {
        if (this.rongRTCVideoView != null) {
            // The flag change and screen clear are queued through the view's post rather than run
            // on the caller's thread.
            this.rongRTCVideoView.post(new Runnable() {
                @Override
                public void run() {
                    // The field is read again when the task runs, since setRongRTCVideoView(null)
                    // may have cleared it after the post.
                    if (RongRTCAVInputStream.this.rongRTCVideoView != null) {
                        RongRTCAVInputStream.this.rongRTCVideoView.setAllowRenderer(isDisplay);
                        // The screen is cleared whether rendering is paused or resumed.
                        RongRTCAVInputStream.this.rongRTCVideoView.clearScreen();
                    }
                }
            });
        }
    }

    @Override
    public void release() {
        // The base stream is released first and the view after it. The view field is kept, not
        // nulled.
        super.release();
        if (rongRTCVideoView != null) {
            rongRTCVideoView.release();
        }
    }

    public String getSimulcast() {
        return simulcast;
    }

    public void setSimulcast(String simulcast) {
        this.simulcast = simulcast;
    }

    /**
     * 获取当前流状态
     */
    public RongRTCAVInputStreamState getAVInputStreamState() {
        return inputStreamState;
    }

    /**
     * 设置 AVInputStream 状态
     */
    public void setAVInputStreamState(RongRTCAVInputStreamState avInputStreamState) {
        this.inputStreamState = avInputStreamState;
        // Only a return to INIT releases the view. Every other state is just recorded.
        if (avInputStreamState == RongRTCAVInputStreamState.INIT) {
            if (rongRTCVideoView != null) {
                rongRTCVideoView.release();
            }
        }
    }
}
