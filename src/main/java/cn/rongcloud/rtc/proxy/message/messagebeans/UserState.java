/*
 * Immutable record of one user's presence change. State gives each change an int code and maps
 * codes back, returning null for codes it does not know.
 */
package cn.rongcloud.rtc.proxy.message.messagebeans;

/**
 * A change of one user's presence in a room.
 */
public class UserState {
    private final String userId;
    private final State state;

    public UserState(String userId, State state) {
        this.userId = userId;
        this.state = state;
    }

    public String getUserId() {
        return userId;
    }

    public State getState() {
        return state;
    }

    /**
     * Presence change, with the int code used in JSON.
     */
    public enum State {
        JOIN(0),
        LEFT(1),
        OFFLINE(2);

        private final int value;

        State(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * @return the state with this code, or null for an unknown code
         */
        public static State valueOf(int value) {
            // Linear search by code: 2 gives OFFLINE and 3 gives null, so callers must handle
            // null.
            for (State state : values()) {
                if (state.value == value) {
                    return state;
                }
            }
            return null;
        }
    }
}
