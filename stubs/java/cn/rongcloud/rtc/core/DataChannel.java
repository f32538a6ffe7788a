// Stand-in for the media engine's data channel (no real media).
package cn.rongcloud.rtc.core;

/**
 * A named data channel; the stand-in never opens one.
 */
public class DataChannel {
    private final String label;

    public DataChannel(String label) {
        this.label = label;
    }

    public String label() {
        return label;
    }
}
