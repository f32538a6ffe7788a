/*
 * Hooks the RTC layer into the IM library's module lifecycle. Creation sets up CenterManager, and
 * login and connection status changes are forwarded to it. Four RTC message content types are
 * registered. Destroy, logout and incoming messages are left without any action here.
 */
package cn.rongcloud.rtc;

import android.content.Context;

import cn.rongcloud.rtc.proxy.message.ModifyResourceMessage;
import cn.rongcloud.rtc.proxy.message.PublishResourceMessage;
import cn.rongcloud.rtc.proxy.message.RoomUserStateMessage;
import cn.rongcloud.rtc.proxy.message.UnPublishResourceMessage;
import cn.rongcloud.rtc.utils.FinLog;

import io.rong.imlib.IMLibExtensionModule;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.MessageContent;

import java.util.ArrayList;
import java.util.List;

public class RongRTCExtensionModule implements IMLibExtensionModule {

    private static final String TAG = "RongRTCExtensionModule";


    @Override
    public void onCreate(Context context, String appKey) {
        // Sets up CenterManager with the context and app key. The other callbacks here reach it
        // through getInstance().
        CenterManager.init(context, appKey);
    }

    @Override
    public void onLogin(String token, String userId) {
        // Passes userId first and then token, the reverse of this callback's parameter order.
        CenterManager.getInstance().onLogin(userId, token);
    }

    @Override
    public void onDestroy() {

    }

    @Override
    public void onLogout() {

    }

    @Override
    public List<Class<? extends MessageContent>> getMessageContentList() {
        // Builds a fresh list on each call, holding the publish, unpublish, modify and room user
        // state message types.
        List<Class<? extends MessageContent>> list = new ArrayList<>();
        list.add(PublishResourceMessage.class);
        list.add(UnPublishResourceMessage.class);
        list.add(ModifyResourceMessage.class);
        list.add(RoomUserStateMessage.class);
        return list;
    }

    @Override
    public List<Class<? extends MessageContent>> getCmdMessageContentList() {
        // Returns null rather than an empty list, so no command message types are registered.
        return null;
    }

    @Override
    public void onConnectStatusChanged(RongIMClient.ConnectionStatusListener.ConnectionStatus connectionStatus) {
        FinLog.v(TAG, "onChanged() connectionStatus = " + connectionStatus);
        CenterManager.getInstance().onIMConnectChanged(connectionStatus);
    }

    @Override
    public boolean onReceiveMessage(Message message, int left, boolean hasPackage, int offline) {
        // Always returns false without touching the message.
        return false;
    }
}
