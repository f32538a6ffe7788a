/*
 * Listener for per-stream audio levels and whole-connection statistics reports.
 */
package cn.rongcloud.rtc.events;

import cn.rongcloud.rtc.engine.report.StatusReport;

import java.util.HashMap;

/**
 * Connection statistics and audio levels, called on the main thread.
 */
public interface RongRTCStatusReportListener {
    /**
     * @param audioLevel stream owner to level "0".."9"
     */
    void onAudioReceivedLevel(HashMap<String, String> audioLevel);

    /**
     * @param audioLevel level "0".."9"
     */
    void onAudioInputLevel(String audioLevel);

    /**
     * Receives the whole StatusReport with its totals and per-stream maps.
     */
    void onConnectionStats(StatusReport statusReport);
}
