/*
 * Wraps a join result so that app code runs on CenterManager's ui handler: onSuccess and onFailed
 * only post, and subclasses put their handling in the onUi methods.
 */
package cn.rongcloud.rtc.callback;

import cn.rongcloud.rtc.CenterManager;
import cn.rongcloud.rtc.RTCErrorCode;
import cn.rongcloud.rtc.room.RongRTCRoom;

/**
 * Result of joining a room, delivered on the main thread: onSuccess/onFailed may be called from
 * any thread and post onUiSuccess/onUiFailed to the ui handler.
 */
public abstract class JoinRoomUICallBack {

    /**
     * The room is captured as a final parameter and handled later, never inside the caller's own
     * call.
     */
    public void onSuccess(final RongRTCRoom room) {
        CenterManager.getInstance().getUiHandler().post(new Runnable() {
            @Override
            public void run() {
                onUiSuccess(room);
            }
        });
    }

    public void onFailed(final RTCErrorCode errorCode) {
        CenterManager.getInstance().getUiHandler().post(new Runnable() {
            @Override
            public void run() {
                onUiFailed(errorCode);
            }
        });
    }

    public abstract void onUiSuccess(RongRTCRoom room);

    public abstract void onUiFailed(RTCErrorCode errorCode);
}
