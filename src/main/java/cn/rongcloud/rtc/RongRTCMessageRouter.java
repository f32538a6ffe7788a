/*
 * Routes incoming IM messages. Those from an RTC_ROOM conversation are passed to CenterManager and
 * reported as handled; all others return false.
 */
package cn.rongcloud.rtc;

import cn.rongcloud.rtc.utils.FinLog;

import io.rong.imlib.ModuleManager;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;

public class RongRTCMessageRouter implements ModuleManager.MessageRouter {

    private static final String TAG = "RongRTCMessageRouter";


    @Override
    public boolean onReceived(Message message, int left, boolean hasPackage, int offline) {
        FinLog.v(TAG, "onReceiveMessage() message: " + message);
        // Only the conversation type is checked here. True is returned after CenterManager has
        // been given the message.
        if (message.getConversationType().equals(Conversation.ConversationType.RTC_ROOM)) {
            CenterManager.getInstance().onReceivedMessage(message);
            return true;
        }
        return false;
    }
}
