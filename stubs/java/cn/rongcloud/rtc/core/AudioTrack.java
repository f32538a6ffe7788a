// Stand-in for the media engine's audio track (no real media).
package cn.rongcloud.rtc.core;

/**
 * Counts the audio data its source hands it while enabled and keeps the level of the last
 * buffer (peak of its 16-bit little-endian samples, 0..32767).
 */
public class AudioTrack extends MediaStreamTrack {
    private volatile int level;

    public AudioTrack(String id) {
        super(id);
    }

    void onAudioData(byte[] data, int size) {
        if (!enabled()) {
            return;
        }
        count(size);
        int peak = 0;
        for (int i = 0; i + 1 < size; i += 2) {
            int sample = Math.abs((short) ((data[i] & 0xff) | (data[i + 1] << 8)));
            peak = Math.max(peak, Math.min(sample, 32767));
        }
        level = peak;
    }

    int level() {
        return level;
    }
}
