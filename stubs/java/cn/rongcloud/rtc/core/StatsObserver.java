// Stand-in for the media engine's stats observer (no real media).
package cn.rongcloud.rtc.core;

/**
 * Answer of RongRTCConnection.getStats, called on the connection's engine thread.
 */
public interface StatsObserver {
    void onComplete(StatsReport[] reports);
}
