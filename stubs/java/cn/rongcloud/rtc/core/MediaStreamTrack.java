// Stand-in for the media engine's media track (no real media).
package cn.rongcloud.rtc.core;

/**
 * A track with an id and an enabled switch. It counts what passes through it (packets and
 * bytes), which the connection's stats report.
 */
public abstract class MediaStreamTrack {
    private final String id;
    private volatile boolean enabled = true;
    private long packets;
    private long bytes;

    MediaStreamTrack(String id) {
        this.id = id;
    }

    public String id() {
        return id;
    }

    public boolean enabled() {
        return enabled;
    }

    /**
     * A disabled track passes nothing on.
     */
    public boolean setEnabled(boolean enable) {
        // Always returns true here, while the engine returns whether the native track accepted the
        // change.
        this.enabled = enable;
        return true;
    }

    synchronized void count(long size) {
        packets++;
        bytes += size;
    }

    synchronized long packets() {
        return packets;
    }

    synchronized long bytes() {
        return bytes;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + id + "]";
    }
}
