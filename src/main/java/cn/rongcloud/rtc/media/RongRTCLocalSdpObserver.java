/*
 * Handles the creation and setting of a local SDP. When an SDP is created, it rewrites it through
 * RongRTCConnectionClient.preferCodec with the configured codecs, keeps the result and sets it as
 * the local description with itself as observer. onSetSuccess then hands that same rewritten SDP
 * to the listener. Create failures and set failures both reach onLocalSetError.
 */
package cn.rongcloud.rtc.media;

import cn.rongcloud.rtc.RongRTCConfig;
import cn.rongcloud.rtc.core.RongRTCConnection;
import cn.rongcloud.rtc.core.SdpObserver;
import cn.rongcloud.rtc.core.SessionDescription;

public class RongRTCLocalSdpObserver implements SdpObserver {
    private SdpLocalSetListener listener;

    private RongRTCConfig config;

    private RongRTCConnection rongRTCConnection;

    private SessionDescription sessionDescription;

    public RongRTCLocalSdpObserver(RongRTCConfig config, RongRTCConnection
        rongRTCConnection, SdpLocalSetListener listener) {
        this.listener = listener;
        this.config = config;
        this.rongRTCConnection = rongRTCConnection;
    }

    @Override
    public void onCreateSuccess(SessionDescription sessionDescription) {
        String sdpDescription = sessionDescription.description;
        sdpDescription = RongRTCConnectionClient.preferCodec(config,
            sdpDescription, config.getConnectionCodecs(), false, true);
        this.sessionDescription = new SessionDescription(sessionDescription.type, sdpDescription);
        // With a null connection the rewritten SDP is kept but never set, so the listener gets no
        // callback.
        if (rongRTCConnection != null) {
            rongRTCConnection.setLocalDescription(this, this.sessionDescription);
        }
    }

    @Override
    public void onSetSuccess() {
        if (listener != null) {
            listener.onLocalSdpSetSuccess(sessionDescription);
        }
    }

    @Override
    public void onCreateFailure(String s) {
        if (listener != null) {
            listener.onLocalSetError(s);
        }
    }

    @Override
    public void onSetFailure(String s) {
        if (listener != null) {
            listener.onLocalSetError(s);
        }
    }

    public interface SdpLocalSetListener {
        void onLocalSdpSetSuccess(SessionDescription sdp);

        void onLocalSetError(String desc);
    }
}
