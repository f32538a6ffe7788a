/*
 * Mutable statistics container: totals and rtt as longs, per-stream beans in maps that start
 * empty, and one sent-audio bean that stays null until set.
 */
package cn.rongcloud.rtc.engine.report;

import java.util.HashMap;
import java.util.Map;

/**
 * Connection statistics of one report: totals in kbps, round trip time and per-stream beans keyed
 * by stream label (received) or track id (sent).
 */
public class StatusReport {
    public long bitRateRcv;
    public long bitRateSend;
    public long rtt;
    public Map<String, StatusBean> statusAudioRcvs = new HashMap<>();
    public Map<String, StatusBean> statusVideoRcvs = new HashMap<>();
    public Map<String, StatusBean> statusVideoSends = new HashMap<>();
    public StatusBean statusAudioSend;
}
