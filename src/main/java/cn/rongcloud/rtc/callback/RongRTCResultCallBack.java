/*
 * Outcome with no value: onSuccess, or onFailed with an error code, on whichever thread delivers
 * it.
 */
package cn.rongcloud.rtc.callback;

import cn.rongcloud.rtc.RTCErrorCode;

/**
 * Plain result callback, called on the thread that delivers the result.
 */
public interface RongRTCResultCallBack {
    void onSuccess();

    void onFailed(RTCErrorCode errorCode);
}
