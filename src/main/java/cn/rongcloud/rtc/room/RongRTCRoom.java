/*
 * Holds a joined room: its id, the local user and a map from user id to remote user. Remote users
 * are added and removed one at a time. Incoming video tracks are routed to the matching remote
 * input stream, and release releases every remote user and empties the map.
 */
package cn.rongcloud.rtc.room;

import cn.rongcloud.rtc.core.VideoTrack;
import cn.rongcloud.rtc.stream.MediaType;
import cn.rongcloud.rtc.stream.remote.RongRTCAVInputStream;
import cn.rongcloud.rtc.user.RongRTCLocalUser;
import cn.rongcloud.rtc.user.RongRTCRemoteUser;
import cn.rongcloud.rtc.utils.FinLog;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A joined room: its id, the local user and the remote users keyed by user id. The remote users
 * are kept in a concurrent map because the signalling threads read it while the main thread
 * changes it.
 */
public class RongRTCRoom {
    private static final String TAG = "RongRTCRoom";
    private final String roomId;
    private final RongRTCLocalUser localUser;
    /**
     * ConcurrentHashMap rejects null keys, so the lookup and removal methods check for null, and
     * addRemoteUser throws when the user id is null.
     */
    private final Map<String, RongRTCRemoteUser> remoteUsers = new ConcurrentHashMap<>();

    public RongRTCRoom(String roomId, RongRTCLocalUser localUser, Map<String, RongRTCRemoteUser> remoteUsers) {
        this.roomId = roomId;
        this.localUser = localUser;
        if (remoteUsers != null) {
            // The caller's entries are copied into the room's own map, so later changes to that
            // map do not reach the room. A null map starts the room empty.
            this.remoteUsers.putAll(remoteUsers);
        }
    }

    public String getRoomId() {
        return roomId;
    }

    /**
     * Returns the live map, not a copy. Its iterators tolerate concurrent changes.
     */
    public Map<String, RongRTCRemoteUser> getRemoteUsers() {
        return remoteUsers;
    }

    /**
     * @return the remote user with this id, or null
     */
    public RongRTCRemoteUser getRemoteUser(String userId) {
        return userId == null ? null : remoteUsers.get(userId);
    }

    public void addRemoteUser(RongRTCRemoteUser remoteUser) {
        // A user whose id is already present replaces the earlier entry.
        remoteUsers.put(remoteUser.getUserId(), remoteUser);
    }

    public void removeRemoteUser(String userId) {
        if (userId != null) {
            remoteUsers.remove(userId);
        }
    }

    /**
     * Hands a received video track to the user's input stream with the same tag and type. Does
     * nothing when there is no such user or stream.
     */
    public void addRemoteVideo(String userId, String tag, MediaType mediaType, VideoTrack videoTrack) {
        RongRTCRemoteUser remoteUser = getRemoteUser(userId);
        if (remoteUser == null) {
            FinLog.e(TAG, "addRemoteVideo() no remote user " + userId);
            return;
        }
        for (RongRTCAVInputStream inputStream : remoteUser.getRemoteAVStreams()) {
            // Only the first stream that matches both type and tag receives the track.
            // Objects.equals lets a null tag match a stream whose tag is also null.
            if (inputStream.getMediaType() == mediaType && Objects.equals(tag, inputStream.getTag())) {
                inputStream.setRongRTCVideoTrack(videoTrack);
                return;
            }
        }
        FinLog.e(TAG, "addRemoteVideo() no stream " + userId + " " + tag);
    }

    /**
     * Releases the remote users and forgets them. The local user is released by its owner.
     */
    public void release() {
        for (RongRTCRemoteUser remoteUser : remoteUsers.values()) {
            remoteUser.release();
        }
        remoteUsers.clear();
    }
}
