// Stand-in for the IM library's RTC room client (io.rong.imlib.IMLibRTCClient), in memory; not the
// real library. The "server" is the maps below: rooms with their members (user id -> user-scope
// data) and room attributes (room-scope data), plus the VoIP info and RTC config settings.
package io.rong.imlib;

import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.RTCUser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Calls act on the server state at once, as the current user of {@link RongIMClient}; their
 * callbacks (null accepted) always come later on the main looper. Every call fails with
 * NOT_CONNECTED while the current user is not connected; room calls other than join fail with
 * UNKNOWN_ROOM or NOT_IN_ROOM when the user is not a member.
 */
public class IMLibRTCClient {
    private static final int TYPE_ROOM = 1;
    private static final IMLibRTCClient INSTANCE = new IMLibRTCClient();
    private static volatile RTCRoomActionListener roomActionListener;

    /**
     * Guarded by this.
     */
    private final Map<String, Room> rooms = new HashMap<>();
    private volatile String voIPInfo;
    private volatile String rtcConfig;

    private static class Room {
        final Map<String, Map<String, String>> members = new LinkedHashMap<>();
        final Map<String, String> attributes = new HashMap<>();
        final List<Message> sentMessages = new ArrayList<>();
    }

    /** Forgets the in-memory server's rooms and settings. */
    synchronized void clear() {
        rooms.clear();
        voIPInfo = null;
        rtcConfig = null;
    }

    public static IMLibRTCClient getInstance() {
        return INSTANCE;
    }

    public static void setRtcRoomActionListener(RTCRoomActionListener listener) {
        roomActionListener = listener;
    }

    /**
     * Adds the current user (keeping its data if it is a member already) and answers all members
     * with their data and a new token.
     */
    public void joinRTCRoomAndGetData(String roomId, final IRongCallback.IRTCJoinRoomCallback callback) {
        final RongIMClient.ErrorCode error = connectionError();
        final List<RTCUser> users;
        final String token = UUID.randomUUID().toString();
        synchronized (this) {
            if (error == null) {
                Room room = rooms.get(roomId);
                if (room == null) {
                    room = new Room();
                    rooms.put(roomId, room);
                }
                if (!room.members.containsKey(currentUser())) {
                    room.members.put(currentUser(), new HashMap<String, String>());
                }
                users = snapshot(room);
            } else {
                users = null;
            }
        }
        RongIMClient.post(new Runnable() {
            @Override
            public void run() {
                if (callback == null) {
                    return;
                }
                if (error != null) {
                    callback.onError(error);
                } else {
                    callback.onSuccess(users, token);
                }
            }
        });
    }

    public synchronized void exitRTCRoom(String roomId, RongIMClient.OperationCallback callback) {
        RongIMClient.ErrorCode error = roomError(roomId);
        if (error == null) {
            rooms.get(roomId).members.remove(currentUser());
        }
        answer(callback, error);
    }

    public synchronized void sendRTCPing(String roomId, RongIMClient.OperationCallback callback) {
        answer(callback, roomError(roomId));
    }

    public synchronized void getRTCToken(String roomId, final RongIMClient.ResultCallback<String> callback) {
        final RongIMClient.ErrorCode error = roomError(roomId);
        final String token = UUID.randomUUID().toString();
        RongIMClient.post(new Runnable() {
            @Override
            public void run() {
                if (callback == null) {
                    return;
                }
                if (error != null) {
                    callback.onError(error);
                } else {
                    callback.onSuccess(token);
                }
            }
        });
    }

    public void rtcPutInnerDatum(String roomId, int type, String key, String value, String objectName,
                                 String content, RongIMClient.OperationCallback callback) {
        putDatum(roomId, type, key, value, objectName, content, callback);
    }

    public void rtcPutOuterDatum(String roomId, int type, String key, String value, String objectName,
                                 String content, RongIMClient.OperationCallback callback) {
        putDatum(roomId, type, key, value, objectName, content, callback);
    }

    /**
     * Answers the requested keys that are present in the scope.
     */
    public synchronized void rtcGetOuterData(String roomId, int type, String[] keys,
                                             final IRongCallback.IRtcIODataCallback callback) {
        final RongIMClient.ErrorCode error = roomError(roomId);
        final Map<String, String> values = new HashMap<>();
        if (error == null) {
            Map<String, String> data = scope(roomId, type);
            for (String key : keys) {
                if (data.containsKey(key)) {
                    values.put(key, data.get(key));
                }
            }
        }
        RongIMClient.post(new Runnable() {
            @Override
            public void run() {
                if (callback == null) {
                    return;
                }
                if (error != null) {
                    callback.onError(error);
                } else {
                    callback.onSuccess(values);
                }
            }
        });
    }

    public synchronized void rtcDeleteOuterData(String roomId, int type, String[] keys, String objectName,
                                                String content, RongIMClient.OperationCallback callback) {
        RongIMClient.ErrorCode error = roomError(roomId);
        if (error == null) {
            Map<String, String> data = scope(roomId, type);
            for (String key : keys) {
                data.remove(key);
            }
            record(roomId, objectName, content);
        }
        answer(callback, error);
    }

    /**
     * The VoIP info setting, null until set.
     */
    public String getVoIPInfo() {
        return voIPInfo;
    }

    /**
     * Answers the RTC config setting; RTC_CONFIG_UNSET while it is empty.
     */
    public void getRTCConfig(String model, String osRelease, final long timeMillis,
                             final IRongCallback.IRTCConfigCallback callback) {
        RongIMClient.ErrorCode error = connectionError();
        final String config = rtcConfig;
        if (error == null && (config == null || config.isEmpty())) {
            error = RongIMClient.ErrorCode.RTC_CONFIG_UNSET;
        }
        final RongIMClient.ErrorCode result = error;
        RongIMClient.post(new Runnable() {
            @Override
            public void run() {
                if (callback == null) {
                    return;
                }
                if (result != null) {
                    callback.onError(result);
                } else {
                    callback.onSuccess(config, timeMillis);
                }
            }
        });
    }

    // ---- settings and state read back (host / test side) ----

    /**
     * e.g. {"callEngine":[{"engineType":4,"mediaServer":URL,"maxStreamCount":N}]}
     */
    public void setVoIPInfo(String json) {
        voIPInfo = json;
    }

    /**
     * e.g. {"h264Profile":"..."}
     */
    public void setRTCConfig(String json) {
        rtcConfig = json;
    }

    /**
     * A copy of the user's data in the room, null when the user is not a member.
     */
    public synchronized Map<String, String> getUserData(String roomId, String userId) {
        Room room = rooms.get(roomId);
        Map<String, String> data = room == null ? null : room.members.get(userId);
        return data == null ? null : new HashMap<>(data);
    }

    /**
     * The member ids in joining order, empty for an unknown room.
     */
    public synchronized List<String> getMembers(String roomId) {
        Room room = rooms.get(roomId);
        return room == null ? new ArrayList<String>() : new ArrayList<>(room.members.keySet());
    }

    /**
     * The messages the datum calls sent to the room, oldest first.
     */
    public synchronized List<Message> getSentMessages(String roomId) {
        Room room = rooms.get(roomId);
        return room == null ? new ArrayList<Message>() : new ArrayList<>(room.sentMessages);
    }

    /**
     * After a reconnection: the user's rooms are joined again and the room action listener gets
     * each room's members.
     */
    void rejoin(String userId) {
        synchronized (this) {
            for (Map.Entry<String, Room> entry : rooms.entrySet()) {
                if (!entry.getValue().members.containsKey(userId)) {
                    continue;
                }
                final String roomId = entry.getKey();
                final List<RTCUser> users = snapshot(entry.getValue());
                RongIMClient.post(new Runnable() {
                    @Override
                    public void run() {
                        RTCRoomActionListener listener = roomActionListener;
                        if (listener != null) {
                            listener.onJoined(roomId, users);
                        }
                    }
                });
            }
        }
    }

    // ---- helpers ----

    private synchronized void putDatum(String roomId, int type, String key, String value, String objectName,
                                       String content, RongIMClient.OperationCallback callback) {
        RongIMClient.ErrorCode error = roomError(roomId);
        if (error == null) {
            scope(roomId, type).put(key, value);
            record(roomId, objectName, content);
        }
        answer(callback, error);
    }

    /**
     * Type 1 is the room's attributes, otherwise (2) the current user's data.
     */
    private Map<String, String> scope(String roomId, int type) {
        Room room = rooms.get(roomId);
        return type == TYPE_ROOM ? room.attributes : room.members.get(currentUser());
    }

    private void record(String roomId, String objectName, String content) {
        if (objectName != null) {
            rooms.get(roomId).sentMessages.add(new Message(Conversation.ConversationType.RTC_ROOM, roomId,
                    currentUser(), RongIMClient.decode(objectName, content)));
        }
    }

    private static List<RTCUser> snapshot(Room room) {
        List<RTCUser> users = new ArrayList<>();
        for (Map.Entry<String, Map<String, String>> member : room.members.entrySet()) {
            users.add(new RTCUser(member.getKey(), new HashMap<>(member.getValue())));
        }
        return users;
    }

    private static String currentUser() {
        return RongIMClient.getInstance().getCurrentUserId();
    }

    private static RongIMClient.ErrorCode connectionError() {
        if (currentUser() == null || RongIMClient.getInstance().getCurrentConnectionStatus()
                != RongIMClient.ConnectionStatusListener.ConnectionStatus.CONNECTED) {
            return RongIMClient.ErrorCode.NOT_CONNECTED;
        }
        return null;
    }

    private RongIMClient.ErrorCode roomError(String roomId) {
        RongIMClient.ErrorCode error = connectionError();
        if (error != null) {
            return error;
        }
        Room room = rooms.get(roomId);
        if (room == null) {
            return RongIMClient.ErrorCode.UNKNOWN_ROOM;
        }
        return room.members.containsKey(currentUser()) ? null : RongIMClient.ErrorCode.NOT_IN_ROOM;
    }

    private static void answer(final RongIMClient.OperationCallback callback, final RongIMClient.ErrorCode error) {
        RongIMClient.post(new Runnable() {
            @Override
            public void run() {
                if (callback == null) {
                    return;
                }
                if (error != null) {
                    callback.onError(error);
                } else {
                    callback.onSuccess();
                }
            }
        });
    }

    public interface RTCRoomActionListener {
        void onJoined(String roomId, List<RTCUser> users);

        void onExited(String roomId);

        void onError(String roomId, RongIMClient.ErrorCode errorCode);

        void onJoining(String roomId);
    }
}
