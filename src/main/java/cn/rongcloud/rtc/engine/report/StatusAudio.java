/*
 * Carries the local microphone input level as text in a public field.
 */
package cn.rongcloud.rtc.engine.report;

/**
 * Input level of the local audio.
 */
public class StatusAudio {
    public String audioInputLevel;
}
