/*
 * Output level of a received audio track as text, with its track id and owning user id.
 */
package cn.rongcloud.rtc.engine.report;

/**
 * Output level of one received audio track.
 */
public class StatusRecvAudio {
    public String googTrackId;
    public String audioOutputLevel;
    public String userID;
}
