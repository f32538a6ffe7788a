/*
 * Listener told when a view's EGL context could not be made, with that view's user id, tag and the
 * cause.
 */
package cn.rongcloud.rtc.events;

/**
 * EGL events, called on the main thread.
 */
public interface RongRTCEglEvnetLisener {
    void onCreateEglFailed(String userId, String tag, Exception e);
}
