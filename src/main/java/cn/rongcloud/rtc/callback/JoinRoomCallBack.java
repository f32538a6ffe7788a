/*
 * Outcome of a join on the delivering thread: the room on success, an error code otherwise.
 */
package cn.rongcloud.rtc.callback;

import cn.rongcloud.rtc.RTCErrorCode;
import cn.rongcloud.rtc.room.RongRTCRoom;

/**
 * Result of joining a room. Called on the thread that delivers the result, with no thread change.
 */
public interface JoinRoomCallBack {
    void onSuccess(RongRTCRoom room);

    void onFailed(RTCErrorCode errorCode);
}
