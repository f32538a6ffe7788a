/*
 * Callback for an SDP exchange: the remote description and the published resource list on success,
 * an error code otherwise.
 */
package cn.rongcloud.rtc.media;

import cn.rongcloud.rtc.RTCErrorCode;
import cn.rongcloud.rtc.core.SessionDescription;
import cn.rongcloud.rtc.proxy.message.messagebeans.MediaResourceInfo;

import java.util.List;

/**
 * Result of an SDP exchange with the media server: the answer and the resources it lists as
 * published.
 */
public interface ExchangeSDPCallback {
    void onSuccess(SessionDescription remoteSdp, List<MediaResourceInfo> publishList);

    void onFailed(RTCErrorCode errorCode);
}
