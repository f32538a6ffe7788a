/*
 * Four subscription phases of a remote stream. Unlike the other enums here, it carries no int
 * codes.
 */
package cn.rongcloud.rtc.stream;

/**
 * Subscription state of a remote stream.
 */
public enum RongRTCAVInputStreamState {
    INIT,
    SUBSCRIBING,
    SUBSCRIBED,
    UNSUBSCRIBING
}
