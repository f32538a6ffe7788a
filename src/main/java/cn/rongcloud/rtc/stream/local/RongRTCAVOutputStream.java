/*
 * Holds a local video track and a preview view, and renders the track into the view as soon as
 * both are present, whichever setter runs second. Each setter keeps the first value it stores and
 * ignores later calls until release clears the fields. Texture frames are forwarded to a lazily
 * created SenderVideoCapture, so frames are only passed on after getSenderVideoCapture has been
 * called.
 */
package cn.rongcloud.rtc.stream.local;

import cn.rongcloud.rtc.CenterManager;
import cn.rongcloud.rtc.core.SenderVideoCapture;
import cn.rongcloud.rtc.core.VideoTrack;
import cn.rongcloud.rtc.engine.view.RongRTCVideoView;
import cn.rongcloud.rtc.engine.view.RongRTCVideoViewManager;
import cn.rongcloud.rtc.stream.MediaType;
import cn.rongcloud.rtc.stream.RongRTCStream;
import cn.rongcloud.rtc.utils.FinLog;

public class RongRTCAVOutputStream extends RongRTCStream {
    private static final String TAG = "RongRTCAVOutputStream";
    private VideoTrack videoTrack;
    protected RongRTCVideoView rongRTCVideoView;

    public RongRTCAVOutputStream() {
    }

    public RongRTCAVOutputStream(MediaType mediaType, String mTag) {
        super(null, mediaType);
        setTag(mTag);
    }

    public void setRongRTCVideoTrack(VideoTrack videoTrack) {
        FinLog.v(TAG,
                "setRongRTCVideoTrack() rongRTCVideoView " + rongRTCVideoView + "videoTrack: " + this.videoTrack);
        // Once a track is stored, later calls return here, so the first track stays in use until
        // release sets the field back to null.
        if (this.videoTrack != null)
            return;
        this.videoTrack = videoTrack;
        // Rendering starts here only if the view arrived first; otherwise setRongRTCVideoView
        // starts it when the view is set.
        if (rongRTCVideoView != null) {
            RongRTCVideoViewManager.getInstance().renderLocalVideoView(videoTrack, rongRTCVideoView,
                    CenterManager.getInstance().getUserId(), CenterManager.RONG_TAG);
        }
    }

    /**
     * 设置本地视频预览视图
     *
     * @param rongRTCVideoView 本地视频预览视图
     */
    public void setRongRTCVideoView(RongRTCVideoView rongRTCVideoView) {
        FinLog.v(TAG,
                "setRongRTCVideoView() videoTrack: " + videoTrack + " videoView: " + rongRTCVideoView);
        // This mirrors the track setter: the first view wins, and a second view is ignored without
        // rendering into it.
        if (this.rongRTCVideoView != null)
            return;
        this.rongRTCVideoView = rongRTCVideoView;
        if (videoTrack != null) {
            RongRTCVideoViewManager.getInstance().renderLocalVideoView(videoTrack, rongRTCVideoView,
                    CenterManager.getInstance().getUserId(), CenterManager.RONG_TAG);
        }
    }

    @Override
    public void release() {
        super.release();
        // The view is released and nulled so that a new view can be attached after release, since
        // the setter refuses while the field is non-null.
        if (rongRTCVideoView != null) {
            rongRTCVideoView.release();
            rongRTCVideoView = null;
        }
        videoTrack = null;
        // After release, the next getSenderVideoCapture call builds a new instance rather than
        // reusing this one.
        senderVideoCapture = null;
    }

    private SenderVideoCapture senderVideoCapture;

    public SenderVideoCapture getSenderVideoCapture() {
        // The instance is created on first use, and repeated calls return the same object until
        // release clears it.
        if (senderVideoCapture == null) {
            senderVideoCapture = new SenderVideoCapture();
        }
        return senderVideoCapture;
    }

    /**
     * 发送纹理视频数据到远端
     *
     * @param width
     * @param height
     * @param textureId 纹理id
     * @param tex       纹理变换矩阵
     * @param rotation  旋转角度
     * @param timestamp 时间戳
     **/
    public void sendTextureFrame(int width, int height, int textureId, float[] tex, int rotation, long timestamp) {
        // Frames sent before getSenderVideoCapture has been called, or after release, are dropped
        // without any error.
        if (senderVideoCapture != null) {
            senderVideoCapture.onTextureFrameCaptured(width, height, textureId, tex, rotation, timestamp);
        }
    }
}
