// Stand-in for the IM library's message model, in memory; not the real library.
package io.rong.imlib.model;

/**
 * A received or sent message: conversation type, target (the room id for RTC_ROOM), sender and
 * decoded content.
 */
public class Message {
    /**
     * Only these four fields here; the library's Message also carries a message id, sent and
     * received times and a sent status.
     */
    private final Conversation.ConversationType conversationType;
    private final String targetId;
    private final String senderUserId;
    private final MessageContent content;

    public Message(Conversation.ConversationType type, String targetId, String senderUserId, MessageContent content) {
        this.conversationType = type;
        this.targetId = targetId;
        this.senderUserId = senderUserId;
        this.content = content;
    }

    public Conversation.ConversationType getConversationType() {
        return conversationType;
    }

    public String getTargetId() {
        return targetId;
    }

    public String getSenderUserId() {
        return senderUserId;
    }

    public MessageContent getContent() {
        return content;
    }

    @Override
    public String toString() {
        return "Message{type=" + conversationType + ", targetId=" + targetId + ", sender=" + senderUserId
                + ", content=" + (content == null ? null : content.getClass().getSimpleName()) + "}";
    }
}
