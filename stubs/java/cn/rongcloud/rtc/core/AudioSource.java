// Stand-in for the media engine's audio source (no real media).
package cn.rongcloud.rtc.core;

import cn.rongcloud.rtc.core.voiceengine.RongRTCAudioRecord;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Takes the data of the engine's audio input (RongRTCAudioRecord) and hands it to its tracks.
 */
public class AudioSource {
    private final RongRTCAudioRecord audioRecord;
    private final List<AudioTrack> tracks = new CopyOnWriteArrayList<>();

    AudioSource(RongRTCAudioRecord audioRecord) {
        this.audioRecord = audioRecord;
        audioRecord.setAudioSource(this);
    }

    void addTrack(AudioTrack track) {
        tracks.add(track);
    }

    /**
     * Called by the audio input with each buffer it gets.
     */
    public void onAudioData(byte[] data, int size) {
        for (AudioTrack track : tracks) {
            track.onAudioData(data, size);
        }
    }

    public void dispose() {
        tracks.clear();
        audioRecord.setAudioSource(null);
    }
}
