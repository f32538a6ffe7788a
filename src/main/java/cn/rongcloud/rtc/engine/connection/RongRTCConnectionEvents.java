/*
 * Callbacks a peer connection raises: errors and closing, ICE candidates and state, statistics and
 * new remote video tracks. Every method names the remote user id, so one listener can serve all
 * connections.
 */
package cn.rongcloud.rtc.engine.connection;

import cn.rongcloud.rtc.core.IceCandidate;
import cn.rongcloud.rtc.core.StatsReport;
import cn.rongcloud.rtc.core.VideoTrack;
import cn.rongcloud.rtc.stream.MediaType;

/**
 * Events of one peer connection, called on the engine's observer thread.
 */
public interface RongRTCConnectionEvents {
    void onRongRTCConnectionError(String userId, String description);

    void onRongRTCConnectionClosed(String userId);

    void onIceCandidate(String userId, IceCandidate candidate);

    /**
     * Removed candidates come as one array per event.
     */
    void onIceCandidatesRemoved(String userId, IceCandidate[] candidates);

    void onIceConnected(String userId);

    void onIceDisconnected(String userId);

    void onRongRTCConnectionStatsReady(String userId, StatsReport[] reports);

    /**
     * A remote video track arrived; tag is the stream label after its owner id.
     */
    void onVideoTackAdded(String userId, String tag, MediaType mediaType, VideoTrack videoTrack);
}
