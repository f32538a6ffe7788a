// Stand-in for the media engine's audio input (no real media, no microphone).
package cn.rongcloud.rtc.core.voiceengine;

import android.util.Log;

import cn.rongcloud.rtc.core.AudioSource;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The engine's audio input. Data the app sends (sendAudioData) goes to the audio source made on
 * it, whose tracks count it, and while a recording is on it is also written to that file.
 */
public class RongRTCAudioRecord {
    private static final String TAG = "RongRTCAudioRecord";

    private volatile AudioSource audioSource;
    private FileOutputStream recording;

    public RongRTCAudioRecord() {
    }

    /**
     * The source that gets what is sent from now on (null: none).
     */
    public void setAudioSource(AudioSource audioSource) {
        this.audioSource = audioSource;
    }

    public void sendAudioData(byte[] data, int size) {
        AudioSource source = audioSource;
        if (source != null) {
            source.onAudioData(data, size);
        }
        synchronized (this) {
            if (recording != null) {
                try {
                    recording.write(data, 0, size);
                } catch (IOException e) {
                    Log.e(TAG, "write recording failed", e);
                }
            }
        }
    }

    /**
     * Starts writing what is sent to a new file at {@code path}, ending any recording before.
     *
     * @return 0 on success, -1 when the file cannot be opened
     */
    public synchronized int startRecording(String path) {
        stopRecording();
        try {
            recording = new FileOutputStream(path);
            return 0;
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "open recording failed: " + path, e);
            return -1;
        }
    }

    /**
     * Ends the recording, if any, and closes its file.
     *
     * @return 0
     */
    public synchronized int stopRecording() {
        if (recording != null) {
            try {
                recording.close();
            } catch (IOException e) {
                Log.e(TAG, "close recording failed", e);
            }
            recording = null;
        }
        return 0;
    }
}
