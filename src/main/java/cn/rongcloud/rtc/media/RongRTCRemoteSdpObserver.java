/*
 * Forwards the outcome of setting a remote SDP to a listener: set success calls
 * onRemoteSdpSetSuccess, and set failure passes the error text to onRemoteSetError. Its create
 * callbacks do nothing, so it reports only on set operations. A create result or create failure
 * given to this observer reaches no one.
 */
package cn.rongcloud.rtc.media;

import cn.rongcloud.rtc.RongRTCConfig;
import cn.rongcloud.rtc.core.RongRTCConnection;
import cn.rongcloud.rtc.core.SdpObserver;
import cn.rongcloud.rtc.core.SessionDescription;

public class RongRTCRemoteSdpObserver implements SdpObserver {
    private SdpSetRemoteListener listener;

    private RongRTCConfig config;

    private RongRTCConnection rongRTCConnection;

    private SessionDescription sessionDescription;

    public RongRTCRemoteSdpObserver(RongRTCConfig config, RongRTCConnection
        rongRTCConnection, SdpSetRemoteListener listener) {
        this.listener = listener;
        this.config = config;
        this.rongRTCConnection = rongRTCConnection;
    }

    @Override
    public void onCreateSuccess(SessionDescription sessionDescription) {
    }

    @Override
    public void onSetSuccess() {
        // A null listener is accepted by the constructor; the outcome is then dropped silently.
        if (listener != null) {
            listener.onRemoteSdpSetSuccess();
        }
    }

    @Override
    public void onCreateFailure(String s) {
    }

    @Override
    public void onSetFailure(String s) {
        if (listener != null) {
            listener.onRemoteSetError(s);
        }
    }

    public interface SdpSetRemoteListener {
        void onRemoteSdpSetSuccess();
        void onRemoteSetError(String desc);
    }
}
