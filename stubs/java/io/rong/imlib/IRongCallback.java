// Stand-in for the IM library's callback container, in memory; not the real library.
package io.rong.imlib;

import io.rong.imlib.model.RTCUser;

import java.util.List;
import java.util.Map;

/**
 * Callbacks of the RTC room calls on {@link IMLibRTCClient}. They come on the main looper.
 */
public interface IRongCallback {

    interface IRTCJoinRoomCallback {
        /**
         * @param users   every member of the room, the caller included, with its data
         * @param voIPKey a new token for the media server
         */
        void onSuccess(List<RTCUser> users, String voIPKey);

        void onError(RongIMClient.ErrorCode errorCode);
    }

    interface IRTCConfigCallback {
        void onSuccess(String json, long timeMillis);

        void onError(RongIMClient.ErrorCode errorCode);
    }

    interface IRtcIODataCallback {
        void onSuccess(Map<String, String> values);

        void onError(RongIMClient.ErrorCode errorCode);
    }
}
