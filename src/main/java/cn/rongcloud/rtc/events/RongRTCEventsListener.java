/*
 * Room callbacks the app implements: remote users publishing, unpublishing, muting or disabling
 * streams; users joining, leaving or going offline; the local user leaving; video tracks arriving
 * and first frames drawn; and IM messages.
 */
package cn.rongcloud.rtc.events;

import cn.rongcloud.rtc.stream.remote.RongRTCAVInputStream;
import cn.rongcloud.rtc.user.RongRTCRemoteUser;

import io.rong.imlib.model.Message;

import java.util.List;

/**
 * Room events, implemented by the app and called on the main thread.
 */
public interface RongRTCEventsListener {
    void onRemoteUserPublishResource(RongRTCRemoteUser remoteUser, List<RongRTCAVInputStream> publishResource);

    void onRemoteUserUnPublishResource(RongRTCRemoteUser remoteUser, List<RongRTCAVInputStream> unPublishResource);

    void onRemoteUserAudioStreamMute(RongRTCRemoteUser remoteUser, RongRTCAVInputStream avInputStream, boolean mute);

    void onRemoteUserVideoStreamEnabled(RongRTCRemoteUser remoteUser, RongRTCAVInputStream avInputStream, boolean enable);

    void onUserJoined(RongRTCRemoteUser remoteUser);

    void onUserLeft(RongRTCRemoteUser remoteUser);

    void onUserOffline(RongRTCRemoteUser remoteUser);

    /**
     * Concerns the local user, so it takes no user argument.
     */
    void onLeaveRoom();

    void onVideoTrackAdd(String userId, String tag);

    void onFirstFrameDraw(String userId, String tag);

    void onReceiveMessage(Message message);
}
