/*
 * Base of the local and remote users, holding id and name. release is an empty hook that
 * RongRTCRoom.release calls on each remote user.
 */
package cn.rongcloud.rtc.user;

/**
 * Common part of the local and remote users.
 */
public class RongRTCUser {
    private String userId;
    private String userName;

    public RongRTCUser(String userId, String userName) {
        this.userId = userId;
        this.userName = userName;
    }

    public String getUserId() {
        return userId;
    }

    /**
     * Releases what the user holds; subclasses release their streams.
     */
    public void release() {
    }
}
