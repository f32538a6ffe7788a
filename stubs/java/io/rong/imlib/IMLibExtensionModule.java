// Stand-in for the IM library's extension module interface, in memory; not the real library.
package io.rong.imlib;

import android.content.Context;

import io.rong.imlib.model.Message;
import io.rong.imlib.model.MessageContent;

import java.util.List;

/**
 * A module the IM library loads and tells about its lifecycle. onCreate comes first.
 */
public interface IMLibExtensionModule {

    void onCreate(Context context, String appKey);

    void onLogin(String token, String userId);

    void onDestroy();

    void onLogout();

    /**
     * Message content classes to register by their {@link MessageTag} value.
     */
    List<Class<? extends MessageContent>> getMessageContentList();

    /**
     * Command message content classes; may be null.
     */
    List<Class<? extends MessageContent>> getCmdMessageContentList();

    void onConnectStatusChanged(RongIMClient.ConnectionStatusListener.ConnectionStatus connectionStatus);

    boolean onReceiveMessage(Message message, int left, boolean hasPackage, int offline);
}
