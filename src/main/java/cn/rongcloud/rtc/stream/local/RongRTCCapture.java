/*
 * A process-wide singleton for the local camera and microphone stream, which starts and stops
 * capture through RongRTCLocalSourceManager and keeps the preview mirrored for the front camera.
 * The mute methods always record their flag, but they only apply it to the source manager and
 * republish resource state while CenterManager reports being in a room. The published update lists
 * every local stream that has a media URL and marks streams of the muted type DISABLED or NORMAL.
 * init must supply a Context before speakerphone control has any effect, and release resets both
 * mute flags.
 */
package cn.rongcloud.rtc.stream.local;

import android.content.Context;
import android.media.AudioManager;
import android.text.TextUtils;

import cn.rongcloud.rtc.CenterManager;
import cn.rongcloud.rtc.RTCErrorCode;
import cn.rongcloud.rtc.RongRTCConfig;
import cn.rongcloud.rtc.callback.RongRTCResultCallBack;
import cn.rongcloud.rtc.core.CameraVideoCapturer;
import cn.rongcloud.rtc.engine.view.RongRTCVideoView;
import cn.rongcloud.rtc.proxy.message.messagebeans.MediaResourceInfo;
import cn.rongcloud.rtc.stream.MediaType;
import cn.rongcloud.rtc.stream.ResourceState;
import cn.rongcloud.rtc.stream.RongRTCPubSubClient;
import cn.rongcloud.rtc.user.RongRTCLocalUser;
import cn.rongcloud.rtc.utils.FinLog;

import java.util.ArrayList;
import java.util.List;

public class RongRTCCapture extends RongRTCAVOutputStream {
    private static final String TAG = "RongRTCCapture";
    private Context mContext;
    /**
     * The field is volatile so the double-checked locking in getInstance never hands out a partly
     * constructed instance.
     */
    private static volatile RongRTCCapture rongRTCCapture;
    /**
     * This defaults to true, so a view attached before any camera callback is mirrored as if the
     * front camera were in use.
     */
    private boolean isFrontCamera = true;
    private boolean isMuteVideo;
    private boolean isMuteAudio;

    private RongRTCCapture() {
        super(MediaType.VIDEO, CenterManager.RONG_TAG);
    }

    /**
     * The lock is taken only while no instance exists, and the second null check stops two racing
     * threads from each creating one.
     */
    public static RongRTCCapture getInstance() {
        if (rongRTCCapture == null) {
            synchronized (RongRTCCapture.class) {
                if (rongRTCCapture == null) {
                    rongRTCCapture = new RongRTCCapture();
                }
            }
        }
        return rongRTCCapture;
    }

    public void init(Context context) {
        this.mContext = context;
    }



    public void startCameraCapture() {
        FinLog.v(TAG, "startCameraCapture()");
        // While video is muted, no capture is created and no track is attached. A later
        // muteLocalVideo(false) made while in a room attaches the track instead.
        if (!isMuteVideo) {
            RongRTCLocalSourceManager.getInstance()
                    .createCaptures(new RongRTCLocalSourceManager.CameraSelection() {
                        @Override
                        public void onDone(boolean isFront) {
                            // A front camera gets a mirrored preview and a back camera does not.
                            isFrontCamera = isFront;
                            if(rongRTCVideoView != null){
                                rongRTCVideoView.setMirror(isFront);
                            }
                        }
                    });
            // Because setRongRTCVideoTrack keeps the first track, calling start again does not
            // replace an already attached track.
            setRongRTCVideoTrack(RongRTCLocalSourceManager.getInstance().getVideoTrack());
        }
    }

    /**
     * 切换前后摄像头
     */
    public void switchCamera(CameraVideoCapturer.CameraSwitchHandler handler) {
        RongRTCLocalSourceManager.getInstance()
                .switchCameraInternal(new CameraVideoCapturer.CameraSwitchHandler() {
                    @Override
                    public void onCameraSwitchDone(boolean isFront) {
                        FinLog.e(TAG, "onCameraSwitchDone()");
                        // The field is copied to a local, so the null check and setMirror use the
                        // same reference.
                        RongRTCVideoView rongRTCVideoView = RongRTCCapture.this.rongRTCVideoView;
                        isFrontCamera = isFront;
                        if (rongRTCVideoView != null) {
                            rongRTCVideoView.setMirror(isFront);
                        }
                        // The handler is optional. switchCamera() passes null, and then the result
                        // only updates the facing flag and the mirror.
                        if (handler != null)
                            handler.onCameraSwitchDone(isFront);
                    }

                    @Override
                    public void onCameraSwitchError(String s) {
                        FinLog.e(TAG, "onCameraSwitchError() errorDescription: " + s);
                        if (handler != null)
                            handler.onCameraSwitchError(s);
                    }
                });

    }

    /**
     * 切换前后摄像头
     *
     */
    public void switchCamera() {
        switchCamera(null);
    }


    /**
     * 设置是否禁用本地视频
     *
     * @param isMute 是否禁用本地视频
     */
    public void muteLocalVideo(boolean isMute) {
        FinLog.d(TAG,"muteLocalVideo  isMute =  " + isMute);
        // The flag is stored even outside a room so that a later startCameraCapture respects it.
        // Outside a room nothing else happens.
        isMuteVideo = isMute;
        if (CenterManager.getInstance().isInRoom()) {
            RongRTCLocalSourceManager.getInstance().muteVideo(isMute);
            // Unmuting attaches the source manager's current track, but this has no effect if a
            // track is already stored.
            if(!isMute){
                setRongRTCVideoTrack(RongRTCLocalSourceManager.getInstance().getVideoTrack());
            }
            updateRemoteUserInfo(MediaType.VIDEO, isMute);
        }
    }

    /**
     * 设置是否禁用麦克风
     *
     * @param isMute 是否禁用
     */
    public void muteMicrophone(boolean isMute) {
        // This works like muteLocalVideo, but with no track handling.
        isMuteAudio = isMute;
        FinLog.v(TAG,"muteMicrophone  isMute =  " + isMute);
        if (CenterManager.getInstance().isInRoom()) {
            RongRTCLocalSourceManager.getInstance().muteAudio(isMute);
            updateRemoteUserInfo(MediaType.AUDIO, isMute);
        }
    }

    /**
     * 更改远端流数据
     *
     * @param mediaType 流数据类型
     * @param isDisable 是否禁用mediaType数据流
     */
    private void updateRemoteUserInfo(MediaType mediaType, boolean isDisable) {
        // With no local user or stream list, the local mute still applies but nothing is
        // published.
        RongRTCLocalUser rongRTCLocalUser = CenterManager.getInstance().getLocalUser();
        if (rongRTCLocalUser == null) return;
        List<RongRTCAVOutputStream> resources = rongRTCLocalUser.getLocalAvStreams();
        if (resources == null) return;
        boolean isModify = false;
        MediaResourceInfo modifyResource = null;
        List<MediaResourceInfo> attributes = new ArrayList<>();
        for (RongRTCAVOutputStream resource : resources) {
            // Streams with an empty media URL are left out of both lists sent to the server.
            if (!TextUtils.isEmpty(resource.getMediaUrl())) {
                // For example, muting VIDEO with one video stream and one audio stream, both with
                // URLs, puts both in attributes, marks the video one DISABLED and adds only it to
                // the changed list. If several streams match, each one is marked, but only the
                // last is kept in modifyResource.
                if (resource.getMediaType().equals(mediaType)) {
                    isModify = true;
                    resource.setResourceState(isDisable ? ResourceState.DISABLED : ResourceState.NORMAL);
                    modifyResource = new MediaResourceInfo(resource);
                    attributes.add(modifyResource);
                } else {
                    attributes.add(new MediaResourceInfo(resource));
                }
            }
        }
        // No request is sent when no stream of this type has a media URL, although the local
        // stream state was still changed.
        if (isModify && modifyResource != null) {
            List<MediaResourceInfo> list = new ArrayList<>();
            list.add(modifyResource);
            // The full attribute set goes along with the changed entry. The result is only logged,
            // and on failure there is no retry or rollback.
            RongRTCPubSubClient.getInstance().modifyResource(attributes, list, new RongRTCResultCallBack() {
                @Override
                public void onSuccess() {
                    FinLog.d(TAG, "updateRemoteUserInfo setRTCUserData success ");
                }

                @Override
                public void onFailed(RTCErrorCode errorCode) {
                    FinLog.e(TAG, "updateRemoteUserInfo updateRemoteUserInfo errorCode = " + errorCode.getValue());
                }
            });
        }
    }

    /**
     * 是否启用扬声器外放
     *
     * @param enable 是否使能
     */
    public void setEnableSpeakerphone(boolean enable) {
        AudioManager audioManager = getAudioManager();
        if (audioManager != null) {
            FinLog.v(TAG, "setSpeakerphoneOn :" + enable);
            audioManager.setSpeakerphoneOn(enable);
        }
    }

    @Override
    public void setRongRTCVideoView(RongRTCVideoView rongRTCVideoView) {
        // A null view is ignored here. The base setter would store null, which would leave later
        // views free to attach.
        if (rongRTCVideoView == null)
            return;
        super.setRongRTCVideoView(rongRTCVideoView);
        // This applies the mirror to whichever view is stored, which is the earlier one if a view
        // was already set.
        this.rongRTCVideoView.setMirror(isFrontCamera);
    }

    private AudioManager getAudioManager() {
        // Before init this returns null, so setEnableSpeakerphone does nothing.
        if (mContext == null)
            return null;
        return ((AudioManager) mContext.getSystemService(
                Context.AUDIO_SERVICE));
    }

    public void setRTCConfig(RongRTCConfig config) {
        CenterManager.getInstance().setRTCConfig(config);
    }

    @Override
    public void release() {
        FinLog.v(TAG, "release()");
        // The base release clears the view, the track and the sender capture. The mute flags are
        // reset here, but isFrontCamera keeps its last value.
        super.release();
        //视频 音频开启状态还原
        isMuteVideo = false;
        isMuteAudio = false;
    }

    public void stopCameraCapture() {
        // Stopping capture leaves the stored track and view in place, and only release clears
        // them.
        RongRTCLocalSourceManager.getInstance().stopCapture();
    }

    public boolean isMuteVideo() {
        return isMuteVideo;
    }

    public boolean isMuteAudio() {
        return isMuteAudio;
    }

    public boolean isFrontCamera () {
        return isFrontCamera;
    }
}
