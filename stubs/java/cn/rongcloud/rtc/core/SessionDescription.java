// Stand-in for the media engine's session description (no real media).
package cn.rongcloud.rtc.core;

/**
 * An SDP text with its type.
 */
public class SessionDescription {
    public final Type type;
    public final String description;

    public enum Type {
        OFFER, ANSWER
    }

    public SessionDescription(Type type, String description) {
        this.type = type;
        this.description = description;
    }
}
