// Stand-in for the media engine's connection factory (no real media).
package cn.rongcloud.rtc.core;

import android.content.Context;
import android.util.Log;

import cn.rongcloud.rtc.CenterManager;
import cn.rongcloud.rtc.core.voiceengine.RongRTCAudioRecord;
import cn.rongcloud.rtc.engine.connection.RongRTCAudioSender;

/**
 * Makes connections, local streams, sources and tracks. Its audio input is one RongRTCAudioRecord,
 * which is handed to the app's audio sender when an audio source is made.
 */
public class RongRTCConnectionFactory {
    private static final String TAG = "RongRTCConnectionFactory";

    public static class Options {
        public boolean disableNetworkMonitor;
        public boolean disableEncryption;
    }

    private final Options options;
    private final RongRTCAudioRecord audioRecord = new RongRTCAudioRecord();
    private volatile int agcConfig;
    private volatile boolean externalEncrypt;

    /**
     * Keeps the application context; can be called again.
     *
     * @return true: go on making the factory
     */
    public static boolean initializeAndroidGlobals(Context context, boolean initializeAudio,
                                                   boolean initializeVideo, boolean videoHwAcceleration) {
        ContextUtils.initialize(context);
        return true;
    }

    public static void initializeFieldTrials(String fieldTrials) {
        Log.d(TAG, "field trials: " + fieldTrials);
    }

    public RongRTCConnectionFactory(Options options) {
        this.options = options;
    }

    /**
     * @return true when given an EGL context (frames can then be textures)
     */
    public boolean setVideoHwAccelerationOptions(EglBase.Context localEglContext, EglBase.Context remoteEglContext) {
        return localEglContext != null || remoteEglContext != null;
    }

    public void setDefaultAgcConfig(int config) {
        this.agcConfig = config;
    }

    public void setExternalEncrypt(boolean enable) {
        this.externalEncrypt = enable;
    }

    public RongRTCConnection createRongRTCConnection(RongRTCConnection.RTCConfiguration configuration,
                                                     MediaConstraints constraints, RongRTCConnection.Observer observer) {
        // Ignores the configuration and constraints in this stub, while the engine builds the
        // connection from them, such as its ICE servers and bundle and RTCP mux policies.
        return new RongRTCConnection(observer);
    }

    public MediaStream createLocalMediaStream(String label) {
        return new MediaStream(label);
    }

    public AudioSource createAudioSource(MediaConstraints constraints) {
        AudioSource source = new AudioSource(audioRecord);
        RongRTCAudioSender sender = CenterManager.getInstance().getAudioSender();
        if (sender != null) {
            sender.setBlinkAudioRecord(audioRecord);
        }
        return source;
    }

    public AudioTrack createAudioTrack(String id, AudioSource source) {
        AudioTrack track = new AudioTrack(id);
        source.addTrack(track);
        return track;
    }

    public VideoSource createVideoSource(VideoCapturer capturer) {
        VideoSource source = new VideoSource();
        capturer.setSource(source);
        return source;
    }

    public VideoTrack createVideoTrack(String id, VideoSource source) {
        VideoTrack track = new VideoTrack(id);
        source.addTrack(track);
        return track;
    }

    /**
     * Writes what the audio input gets to {@code path} until stopAudioRecording.
     *
     * @return 0 on success, -1 when the file cannot be opened
     */
    public int startAudioRecording(String path) {
        return audioRecord.startRecording(path);
    }

    public int stopAudioRecording() {
        return audioRecord.stopRecording();
    }

    public void dispose() {
        audioRecord.stopRecording();
        audioRecord.setAudioSource(null);
    }
}
