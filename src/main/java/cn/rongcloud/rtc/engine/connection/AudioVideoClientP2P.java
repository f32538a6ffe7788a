/*
 * Keeps one RongRTCConnectionClient per user ID in a map that every method here shares.
 * getRongRTCConnection creates a client the first time a user is requested and returns the stored
 * one after that. removeRongRTCConnection closes and drops one user's client, and
 * closeRongRTCConnection closes them all and empties the map. isInCall is true exactly while the
 * map holds at least one client, so removing or closing connections is what ends the call state.
 * Each new client gets the shared rongRTCConnectionEvents listener.
 */
package cn.rongcloud.rtc.engine.connection;

import cn.rongcloud.rtc.core.IceCandidate;
import cn.rongcloud.rtc.core.StatsReport;
import cn.rongcloud.rtc.core.VideoTrack;
import cn.rongcloud.rtc.media.AudioVideoClient;
import cn.rongcloud.rtc.media.RongRTCConnectionClient;
import cn.rongcloud.rtc.stream.MediaType;
import cn.rongcloud.rtc.utils.FinLog;

import java.util.HashMap;

public class AudioVideoClientP2P extends AudioVideoClient {
    private final static String TAG = "AudioVideoClientP2P";
    /**
     * Keyed by user ID. Only createRongRTCConnection fills it, and only removeRongRTCConnection or
     * closeRongRTCConnection empty it.
     */
    private HashMap<String, RongRTCConnectionClient> rtcConnections =
            new HashMap<>();
    private RongRTCConnectionEvents rongRTCConnectionEvents = new RongRTCConnectionEvents() {
        @Override
        public void onRongRTCConnectionError(String userId, String description) {
        }

        @Override
        public void onRongRTCConnectionClosed(String userId) {
        }

        @Override
        public void onIceCandidate(String userId, IceCandidate candidate) {
        }

        @Override
        public void onIceCandidatesRemoved(String userId, IceCandidate[] candidates) {
        }

        @Override
        public void onIceConnected(String userId) {
        }

        @Override
        public void onIceDisconnected(String userId) {
        }

        @Override
        public void onRongRTCConnectionStatsReady(String userId, StatsReport[] report) {
        }

        @Override
        public void onVideoTackAdded(String userId, String streamId, MediaType mediaType, VideoTrack track) {
        }
    };

    @Override
    protected void closeRongRTCConnection() {
        FinLog.d(TAG, "closing all peerconnecions !");
        if (rtcConnections.size() == 0) {
            FinLog.d(TAG, "no peerconnecion to close!");
            return;
        }
        try {
            // If a close throws, the loop stops and the exception is logged, but the map is not
            // cleared, so isInCall stays true.
            for (RongRTCConnectionClient client : rtcConnections.values()
            ) {
                if (client != null) {
                    FinLog.d(TAG, "close peerconnecion: " + client.userID);
                    client.close();
                }
            }
            rtcConnections.clear();
            FinLog.d(TAG, "all peerconnecions have been closed!");
        } catch (Exception e) {
            FinLog.e(TAG, e.getMessage());
        }

    }

    @Override
    public RongRTCConnectionClient getRongRTCConnection(String userId) {

        FinLog.e(TAG, "初始化RongRTCConnectionFactory 失败！");
        // Creates the client on demand; if the constructor throws, nothing is stored and this
        // returns null.
        if (!rtcConnections.containsKey(userId)) {
            createRongRTCConnection(userId);
        }
        return rtcConnections.get(userId);
    }

    private synchronized void createRongRTCConnection(String userId) {

        try {
            FinLog.d(TAG, "create peerconnecion for:" + userId);
            rtcConnections.put(userId, new RongRTCConnectionClient(userId, rongRTCConnectionEvents));
        } catch (Exception e) {
            FinLog.e(TAG, e.getMessage());
        }

    }

    public void removeRongRTCConnection(String userId) {
        // The check comes first because getRongRTCConnection would otherwise create a new client
        // just to close it.
        if (!rtcConnections.containsKey(userId)) {
            return;
        }
        FinLog.d(TAG, "removing peerconnecion for:" + userId);
        getRongRTCConnection(userId).close();
        rtcConnections.remove(userId);
    }


    @Override
    public boolean isInCall() {
        return rtcConnections.size() != 0;
    }
}
