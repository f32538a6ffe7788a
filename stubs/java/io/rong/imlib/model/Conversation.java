// Stand-in for the IM library's conversation model, in memory; not the real library.
package io.rong.imlib.model;

public class Conversation {

    /**
     * Only two constants here; the library's enum has more, such as GROUP and CHATROOM, each with
     * an int value.
     */
    public enum ConversationType {
        PRIVATE,
        RTC_ROOM
    }
}
