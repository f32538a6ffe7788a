/*
 * Codes are 0 for AUDIO, 1 for VIDEO and 2 for APPLICATION. getMediaType searches by code and
 * returns null for anything else, such as 3, so JSON readers must allow a null type.
 */
package cn.rongcloud.rtc.stream;

/**
 * Kind of a media resource, with the int code used in resource JSON.
 */
public enum MediaType {
    AUDIO(0),
    VIDEO(1),
    APPLICATION(2);

    private final int value;

    MediaType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * @return the type with this code, or null for an unknown code
     */
    public static MediaType getMediaType(int value) {
        for (MediaType type : values()) {
            if (type.value == value) {
                return type;
            }
        }
        return null;
    }
}
