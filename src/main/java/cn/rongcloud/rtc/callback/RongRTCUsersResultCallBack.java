/*
 * Generic outcome carrying one value of type T, delivered without a thread change.
 */
package cn.rongcloud.rtc.callback;

import cn.rongcloud.rtc.RTCErrorCode;

/**
 * Result callback carrying a value, called on the thread that delivers the result.
 */
public interface RongRTCUsersResultCallBack<T> {
    void onSuccess(T result);

    void onFailed(RTCErrorCode errorCode);
}
