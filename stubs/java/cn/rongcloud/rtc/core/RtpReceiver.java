// Stand-in for the media engine's RTP receiver (no real media).
package cn.rongcloud.rtc.core;

/**
 * Only used as a type; the stand-in never calls onAddTrack.
 */
public class RtpReceiver {
}
