// Stand-in for the IM library's module manager (message routers), in memory; not the real library.
package io.rong.imlib;

import io.rong.imlib.model.Message;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps the message routers; {@link RongIMClient#receiveMessage(Message)} hands every received
 * message to each of them.
 */
public class ModuleManager {

    private static final List<MessageRouter> routers = new CopyOnWriteArrayList<>();

    public static void addMessageRouter(MessageRouter router) {
        routers.add(router);
    }

    static List<MessageRouter> getMessageRouters() {
        return routers;
    }

    public interface MessageRouter {
        /**
         * @return true when the message was consumed
         */
        boolean onReceived(Message message, int left, boolean hasPackage, int offline);
    }
}
