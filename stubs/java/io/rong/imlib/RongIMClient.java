// Stand-in for the IM library's client (io.rong.imlib.RongIMClient), in memory; not the real
// library. Besides what the RTC code calls, it carries the host side the IM library does on its
// own: loading the RTC module, signing in, connection changes and receiving messages.
package io.rong.imlib;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import io.rong.common.RLog;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.MessageContent;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class RongIMClient {
    private static final String TAG = "RongIMClient";
    private static final String RTC_MODULE = "cn.rongcloud.rtc.RongRTCExtensionModule";
    private static final RongIMClient INSTANCE = new RongIMClient();

    private static final List<IMLibExtensionModule> modules = new CopyOnWriteArrayList<>();
    /**
     * Object name ({@link MessageTag} value) -> registered content class.
     */
    private static final Map<String, Class<? extends MessageContent>> messageTypes = new ConcurrentHashMap<>();
    private static volatile String currentUserId;
    private static volatile ConnectionStatusListener.ConnectionStatus connectionStatus =
            ConnectionStatusListener.ConnectionStatus.DISCONNECTED;

    public static RongIMClient getInstance() {
        return INSTANCE;
    }

    public String getCurrentUserId() {
        return currentUserId;
    }

    public ConnectionStatusListener.ConnectionStatus getCurrentConnectionStatus() {
        return connectionStatus;
    }

    // ---- host side ----

    /**
     * Starts the IM library afresh, as in a new process (no modules, routers, rooms or settings),
     * then loads the RTC module by class name, calls its onCreate and registers its message classes.
     */
    public static void init(Context context, String appKey) {
        modules.clear();
        messageTypes.clear();
        ModuleManager.getMessageRouters().clear();
        IMLibRTCClient.getInstance().clear();
        IMLibExtensionModule module;
        try {
            module = (IMLibExtensionModule) Class.forName(RTC_MODULE).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot load " + RTC_MODULE, e);
        }
        module.onCreate(context, appKey);
        register(module.getMessageContentList());
        register(module.getCmdMessageContentList());
        modules.add(module);
    }

    /**
     * A plain sign-in that checks nothing: the user becomes current and CONNECTED, and each module
     * hears onLogin and onConnectStatusChanged on the calling thread.
     */
    public static void signIn(String userId) {
        currentUserId = userId;
        connectionStatus = ConnectionStatusListener.ConnectionStatus.CONNECTED;
        String token = UUID.randomUUID().toString();
        for (IMLibExtensionModule module : modules) {
            module.onLogin(token, userId);
            module.onConnectStatusChanged(ConnectionStatusListener.ConnectionStatus.CONNECTED);
        }
    }

    /**
     * Tells the modules; back to CONNECTED from another status, the current user's rooms are
     * joined again and the room action listener gets each room's members.
     */
    public static void setConnectionStatus(ConnectionStatusListener.ConnectionStatus status) {
        ConnectionStatusListener.ConnectionStatus old = connectionStatus;
        connectionStatus = status;
        for (IMLibExtensionModule module : modules) {
            module.onConnectStatusChanged(status);
        }
        if (status == ConnectionStatusListener.ConnectionStatus.CONNECTED
                && old != ConnectionStatusListener.ConnectionStatus.CONNECTED) {
            IMLibRTCClient.getInstance().rejoin(currentUserId);
        }
    }

    /**
     * Delivers an RTC_ROOM message of the room, decoded with the class registered for objectName
     * (null content when none is or decoding fails).
     */
    public static void receiveMessage(String roomId, String senderUserId, String objectName, String content) {
        receiveMessage(new Message(Conversation.ConversationType.RTC_ROOM, roomId, senderUserId,
                decode(objectName, content)));
    }

    /**
     * Hands the message to every registered router, on the main looper.
     */
    public static void receiveMessage(final Message message) {
        final List<ModuleManager.MessageRouter> routers = ModuleManager.getMessageRouters();
        post(new Runnable() {
            @Override
            public void run() {
                for (ModuleManager.MessageRouter router : routers) {
                    router.onReceived(message, 0, false, 0);
                }
            }
        });
    }

    private static void register(List<Class<? extends MessageContent>> classes) {
        if (classes == null) {
            return;
        }
        for (Class<? extends MessageContent> cls : classes) {
            MessageTag tag = cls.getAnnotation(MessageTag.class);
            if (tag != null) {
                messageTypes.put(tag.value(), cls);
            }
        }
    }

    static MessageContent decode(String objectName, String content) {
        Class<? extends MessageContent> cls = objectName == null ? null : messageTypes.get(objectName);
        if (cls == null || content == null) {
            return null;
        }
        try {
            return cls.getConstructor(byte[].class).newInstance((Object) content.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            RLog.e(TAG, "cannot decode " + objectName, e);
            return null;
        }
    }

    static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    // ---- nested types ----

    public enum ErrorCode {
        /**
         * The current user is not signed in and connected.
         */
        NOT_CONNECTED(9001),
        /**
         * No such room.
         */
        UNKNOWN_ROOM(9002),
        /**
         * The current user is not a member of the room.
         */
        NOT_IN_ROOM(9003),
        /**
         * No RTC config was set.
         */
        RTC_CONFIG_UNSET(9004);

        private final int value;

        ErrorCode(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    public abstract static class OperationCallback {
        public abstract void onSuccess();

        public abstract void onError(ErrorCode errorCode);
    }

    public abstract static class ResultCallback<T> {
        public abstract void onSuccess(T t);

        public abstract void onError(ErrorCode errorCode);
    }

    public interface ConnectionStatusListener {
        enum ConnectionStatus {
            CONNECTED,
            CONNECTING,
            DISCONNECTED,
            NETWORK_UNAVAILABLE
        }
    }
}
