/*
 * Success-or-error outcome of leaving the media server.
 */
package cn.rongcloud.rtc.media;

import cn.rongcloud.rtc.RTCErrorCode;

/**
 * Result of leaving the media server.
 */
public interface QuitCallback {
    void onSuccess();

    void onFailed(RTCErrorCode errorCode);
}
