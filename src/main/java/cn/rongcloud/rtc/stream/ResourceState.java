/*
 * NORMAL is 0 and DISABLED is 1. This valueOf(int) overloads the enum's generated valueOf(String);
 * it searches by code and returns null for other numbers instead of throwing.
 */
package cn.rongcloud.rtc.stream;

/**
 * State of a published resource, with the int code used in resource JSON.
 */
public enum ResourceState {
    NORMAL(0),
    DISABLED(1);

    private final int value;

    ResourceState(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * @return the state with this code, or null for an unknown code
     */
    public static ResourceState valueOf(int value) {
        for (ResourceState state : values()) {
            if (state.value == value) {
                return state;
            }
        }
        return null;
    }
}
