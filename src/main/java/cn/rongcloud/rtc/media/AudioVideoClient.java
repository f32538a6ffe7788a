/*
 * Base for clients that keep one connection client per user id and tell whether a call is active.
 */
package cn.rongcloud.rtc.media;

/**
 * Base of a client that keeps connection clients by user id.
 */
public abstract class AudioVideoClient {

    protected abstract void closeRongRTCConnection();

    public abstract RongRTCConnectionClient getRongRTCConnection(String userId);

    public abstract boolean isInCall();
}
