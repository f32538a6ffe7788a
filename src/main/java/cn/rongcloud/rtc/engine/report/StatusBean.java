/*
 * Plain public-field record of one track's statistics; isSend tells sent from received, and the
 * counts and rates are kept as longs.
 */
package cn.rongcloud.rtc.engine.report;

/**
 * Statistics of one sent or received track.
 */
public class StatusBean {
    public boolean isSend;
    public String id;
    public String codecName;
    public String mediaType;
    public long rtt;
    public long totalBitRate;
    public long bitRate;
    public long frameRate;
    public long frameWidth;
    public long frameHeight;
    public long packets;
    public long packetsLost;
    public long packetLostRate;
}
