// Stand-in for the media engine's SDP observer interface (no real media).
package cn.rongcloud.rtc.core;

/**
 * Answers of createOffer and setLocal/RemoteDescription, called on the connection's engine thread.
 */
public interface SdpObserver {
    void onCreateSuccess(SessionDescription sdp);

    void onSetSuccess();

    void onCreateFailure(String error);

    void onSetFailure(String error);
}
