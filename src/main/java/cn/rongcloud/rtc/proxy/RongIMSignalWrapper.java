/*
 * Wraps the IM library's RTC room calls: joining a room builds a RongRTCRoom from the member list
 * and starts a keep-alive ping, while leaving clears the room id and stops the ping. The ping runs
 * on a Timer every ten seconds and ends the session through CenterManager after four failed pings
 * in a row. The room id is shared between the callbacks and the timer thread, which checks it
 * before each ping.
 */
package cn.rongcloud.rtc.proxy;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

import cn.rongcloud.rtc.CenterManager;
import cn.rongcloud.rtc.RTCErrorCode;
import cn.rongcloud.rtc.callback.JoinRoomCallBack;
import cn.rongcloud.rtc.callback.RongRTCResultCallBack;
import cn.rongcloud.rtc.media.RongMediaSignalClient;
import cn.rongcloud.rtc.room.RongRTCRoom;
import cn.rongcloud.rtc.user.RongRTCLocalUser;
import cn.rongcloud.rtc.user.RongRTCRemoteUser;
import cn.rongcloud.rtc.utils.FinLog;

import io.rong.imlib.IMLibRTCClient;
import io.rong.imlib.IRongCallback;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.RTCUser;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * RongIM 代理类
 */
public class RongIMSignalWrapper {
    private static final String TAG = "RongIMSignalWrapper";
    /**
     * Set on join and cleared only after a successful exit; the ping task skips its work while it
     * is empty.
     */
    private String roomId;
    private RongRTCRoom rongRTCRoom;
    private RongRTCLocalUser localUser;
    /**
     * Made by startPing() and set to null by stopPing().
     */
    private Timer pingTimer;
    /**
     * This is in milliseconds and is also used as the initial delay, so the first ping goes out
     * ten seconds after joining.
     */
    private static final int PING_PERIOD = 10 * 1000;
    /**
     * Counts consecutive failed pings; any success resets it, and so does reaching four.
     */
    private int pingFailedCount;

    public void sendJoinRoomMessage(final String roomId, final JoinRoomCallBack callBack) {
        FinLog.v(TAG, "sendJoinRoomMessage()");
        this.roomId = roomId;
        // The local user is read here so the callback can leave it out of the remote user list.
        localUser = CenterManager.getInstance().getLocalUser();
        IMLibRTCClient.getInstance().joinRTCRoomAndGetData(roomId, new IRongCallback.IRTCJoinRoomCallback() {

            @Override
            public void onSuccess(List<RTCUser> list, String voIPKey) {
                RongMediaSignalClient.getInstance().setRtcToken(voIPKey);
                startPing();
                Map<String, RongRTCRemoteUser> remoteUsers = new HashMap<>();
                if (list != null) {
                    for (RTCUser rtcUser : list) {
                        String uid = rtcUser.getUid();
                        // Every member other than the local user becomes a remote user, parsed
                        // from the "uris" entry of its data; a missing map or entry passes null to
                        // the parser.
                        if (!localUser.getUserId().equals(uid)) {
                            Map<String, String> extra = rtcUser.getData();
                            String json = null;
                            if (extra != null) {
                                json = extra.get("uris");
                            }
                            FinLog.v(TAG, "json = " + json);
                            RongRTCRemoteUser remoteUser = RongRTCRemoteUser.parseRemoteUsers(uid, json);
                            // Entries are keyed by user id, so a duplicate id in the list keeps
                            // the last parsed entry.
                            remoteUsers.put(uid, remoteUser);
                        }
                    }
                }
                rongRTCRoom = new RongRTCRoom(roomId, localUser, remoteUsers);
                if (callBack != null) {
                    // The room is built and the ping started even when the VoIP info is empty; in
                    // that case only the callback reports failure.
                    if (!TextUtils.isEmpty(IMLibRTCClient.getInstance().getVoIPInfo())) {
                        FinLog.v(TAG, "getRTCUserData success remoteUsers size : " + rongRTCRoom.getRemoteUsers().size());
                        callBack.onSuccess(rongRTCRoom);
                    } else {
                        callBack.onFailed(RTCErrorCode.RongRTCCodeVoIPpNotAvailable);
                    }
                }
            }

            @Override
            public void onError(RongIMClient.ErrorCode errorCode) {
                FinLog.e(TAG, "getRTCUserData onError RongIMClient.ErrorCode: " + errorCode);
                if (callBack != null) {
                    // Every IM error is reported with one generic code; the specific error is only
                    // logged.
                    callBack.onFailed(RTCErrorCode.RongRTCCodeIMError);
                }
            }
        });
    }

    public void sendLeaveRoomMessage(final String roomId, final RongRTCResultCallBack callBack) {
        IMLibRTCClient.getInstance().exitRTCRoom(roomId, new RongIMClient.OperationCallback() {

            @Override
            public void onSuccess() {
                FinLog.d(TAG, "exitRTCRoom success ");
                // Clearing the id makes any ping that is already scheduled return early before the
                // timer is cancelled.
                RongIMSignalWrapper.this.roomId = null;
                stopPing();
                if (callBack != null) {
                    callBack.onSuccess();
                }
            }

            @Override
            public void onError(RongIMClient.ErrorCode errorCode) {
                FinLog.e(TAG, "exitRTCRoom error = " + errorCode.getValue());
                if (callBack != null) {
                    callBack.onFailed(RTCErrorCode.RongRTCCodeIMError);
                }
            }
        });
    }

    public String getCurrentUserId() {
        return RongIMClient.getInstance().getCurrentUserId();
    }

    /**
     * Cancels any previous timer first, so joining again never leaves two ping loops running.
     */
    private void startPing() {
        if (pingTimer == null) {
            pingTimer = new Timer();
        } else {
            pingTimer.cancel();
            pingTimer = new Timer();
        }
        pingTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (TextUtils.isEmpty(roomId)) {
                    return;
                }
                IMLibRTCClient.getInstance().sendRTCPing(roomId, new RongIMClient.OperationCallback() {
                    @Override
                    public void onSuccess() {
                        pingFailedCount = 0;
                        FinLog.v(TAG, "sendRTCPing() success ");
                    }

                    @Override
                    public void onError(RongIMClient.ErrorCode errorCode) {
                        pingFailedCount++;
                        // With a ten second period, four failures in a row mean roughly forty
                        // seconds without a successful ping before the exceptional quit.
                        if (pingFailedCount >= 4) {
                            pingFailedCount = 0;
                            CenterManager.getInstance().onExceptionalQuit();
                            stopPing();
                        }
                        FinLog.e(TAG, "sendRTCPing() error =  " + errorCode
                                + " , netWorkAvailable = " + isNetWorkAvailable() + " ,IM connectionStatus = " + RongIMClient.getInstance().getCurrentConnectionStatus());
                    }
                });
            }
        }, PING_PERIOD, PING_PERIOD);
    }

    /**
     * Used only for the failure log; a missing active network counts as unavailable.
     */
    private boolean isNetWorkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager)
                CenterManager.getInstance().getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        if (activeNetworkInfo != null) {
            return activeNetworkInfo.isConnected();
        }
        return false;
    }

    /**
     * A second call finds no timer and does nothing.
     */
    private void stopPing() {
        if (pingTimer != null) {
            pingTimer.cancel();
            pingTimer = null;
        }
    }
}
