/*
 * Manages the local media for one RTC user through a shared instance: init builds a connection
 * factory and the audio track, createCaptures adds a camera capturer with a main video track and a
 * reduced-size "tiny" track, and per-tag custom video tracks come from sender captures. Streams
 * and tracks are cached in fields or in tag-keyed maps, so repeated getters return the same
 * objects. release disposes the sources and the factory and clears every cache. init must run
 * before the capture and track methods, because they read the stored config and factory.
 * Resolution strings recorded while tracks are built are later reported as JSON keyed by stream
 * id.
 */
package cn.rongcloud.rtc.stream.local;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import cn.rongcloud.rtc.CenterManager;
import cn.rongcloud.rtc.RongRTCConfig;
import cn.rongcloud.rtc.core.AudioSource;
import cn.rongcloud.rtc.core.AudioTrack;
import cn.rongcloud.rtc.core.Camera1Enumerator;
import cn.rongcloud.rtc.core.CameraEnumerator;
import cn.rongcloud.rtc.core.CameraVideoCapturer;
import cn.rongcloud.rtc.core.EglBase14;
import cn.rongcloud.rtc.core.EglBaseManager;
import cn.rongcloud.rtc.core.EngineCallbackLogSink;
import cn.rongcloud.rtc.core.Logging;
import cn.rongcloud.rtc.core.ManualVideoCapture;
import cn.rongcloud.rtc.core.MediaCodecVideoEncoder;
import cn.rongcloud.rtc.core.MediaConstraints;
import cn.rongcloud.rtc.core.MediaStream;
import cn.rongcloud.rtc.core.RongRTCConnectionFactory;
import cn.rongcloud.rtc.core.SenderVideoCapture;
import cn.rongcloud.rtc.core.VideoSource;
import cn.rongcloud.rtc.core.VideoTrack;
import cn.rongcloud.rtc.core.voiceengine.RongRTCAudioManager;
import cn.rongcloud.rtc.engine.view.RongRTCVideoViewManager;
import cn.rongcloud.rtc.utils.FinLog;
import cn.rongcloud.rtc.utils.RongRTCUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RongRTCLocalSourceManager {
    private static final String TAG = RongRTCLocalSourceManager.class.getSimpleName();
    /**
     * Suffix added to the main stream id to form the tiny stream id, giving userId +
     * "_RongCloudRTC_tiny".
     */
    public static final String TINY = "_tiny";

    protected RongRTCConfig rongRTCConfig;

    /**
     * Second capturer that receives camera frames through the observer set in getTinyVideoTrack
     * and feeds the tiny video source; createCaptures creates it together with the camera
     * capturer.
     */
    protected ManualVideoCapture manualVideoCapture;
    private VideoSource videoSource;
    protected AudioSource audioSource;
    protected AudioTrack audioTrack;
    protected VideoTrack videoTrack;
    protected CameraVideoCapturer videoCapturer;

    private CameraVideoCapturer customCapture;
    /**
     * Custom streams, tracks and sources are keyed by the output stream's tag, so each tag gets
     * one stream and release can dispose every source created for a tag.
     */
    private HashMap<String,MediaStream> customStreams;
    private HashMap<String,VideoTrack> customVideoTracks;
    private HashMap<String,VideoSource> customVideoSources;
    private MediaStream customMediaStream;
    private RongRTCAVOutputStream rongRTCAVOutputStream;

    private VideoSource tinyVideoSource;
    private MediaStream tinyMediaStream;
    private VideoTrack tinyVideoTrack;

    private MediaConstraints audioConstraints;
    /**
     * Set by createCameraCapture from the enumerator's device count; switchCameraInternal does
     * nothing while it is below two.
     */
    private int numberOfCameras;
    private Context mContext;
    private MediaStream mediaStream;
    private String userID;
    private RongRTCConnectionFactory factory;
    private static EngineCallbackLogSink logSink;
    /**
     * Built eagerly and returned by getInstance; the constructor is public, so separate instances
     * can still be created.
     */
    private static RongRTCLocalSourceManager instance = new RongRTCLocalSourceManager();

    boolean isRTConnectionFactoryInited = false;
    /**
     * Factory creation sets this from the hardware acceleration result, and createCaptures may
     * override it before choosing the camera enumerator.
     */
    boolean isCaptureToTextureAvailable = false;

    /**
     * Per-model AGC level keyed by Build.MODEL; models not listed keep agcDefaultConfig.
     */
    private static final Map<String, Integer> AGC_CONFIG_MAP = new HashMap<>();

    private int agcDefaultConfig = 6;

    static {
        AGC_CONFIG_MAP.put("Nexus 5", 6);
    }

    /**
     * Device models for which createCaptures turns texture capture off, unless
     * RongRTCUtils.isCaptureToTextureAvailable forces a value.
     */
    private static final String[] TEXTURE_BLACK_LIST = { "BLA-AL00", "SM-C7100", "KDX3S100", "HD Z3" };
    /**
     * Resolutions are stored as height X width, next to the stream ids they are reported under;
     * all four stay empty until the matching track or stream is built.
     */
    private String tinyVideoResolution = "";
    private String videoResolution = "";
    private String videoStreamId = "";
    private String tinyVideoStreamId = "";

    /**
     * Builds an initial set of mandatory audio constraints. createMediaConstraints replaces this
     * whole object during factory creation, before getAudioTrack first reads it.
     */
    public RongRTCLocalSourceManager() {
        customStreams = new HashMap<>();
        customVideoTracks = new HashMap<>();
        customVideoSources = new HashMap<>();
        audioConstraints = new MediaConstraints();
        audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair(AUDIO_ECHO_CANCELLATION_CONSTRAINT, "false"));
        audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair(AUDIO_GOOGECHO_CANCELLATION_CONSTRAINT, "true"));
        audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair(AUDIO_GOOGECHO_CANCELLATION2_CONSTRAINT, "false"));
        audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair(AUDIO_GOOGDAE_ECHOCANCELLATION_CONSTRAINT, "false"));
        audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair(AUDIO_AUTO_GAIN_CONTROL_CONSTRAINT, "true"));
        audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair(AUDIO_HIGH_PASS_FILTER_CONSTRAINT, "true"));
        audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair(AUDIO_NOISE_SUPPRESSION_CONSTRAINT, "true"));
    }

    /**
     * Audio Constraints Key
     */
    private static final String AUDIO_ECHO_CANCELLATION_CONSTRAINT = "echoCancellation";

    private static final String AUDIO_GOOGECHO_CANCELLATION_CONSTRAINT = "googEchoCancellation";
    private static final String AUDIO_GOOGECHO_CANCELLATION2_CONSTRAINT = "googEchoCancellation2";

    private static final String AUDIO_GOOGDAE_ECHOCANCELLATION_CONSTRAINT = "googDAEchoCancellation";

    private static final String AUDIO_AUTO_GAIN_CONTROL_CONSTRAINT = "googAutoGainControl";

    private static final String AUDIO_HIGH_PASS_FILTER_CONSTRAINT = "googHighpassFilter";
    private static final String AUDIO_NOISE_SUPPRESSION_CONSTRAINT = "googNoiseSuppression";


    /**
     * Reads the current user id from CenterManager on every call and caches it in userID, so ids
     * built afterwards use the latest user.
     */
    private String getUserID() {
        userID = CenterManager.getInstance().getUserId();
        return userID;
    }

    /**
     * 创建摄像头采集、视频轨道并开始采集.
     */
    public void createCaptures(CameraSelection cameraSelection) {
        // When both capturers already exist, only capture is restarted and the existing tracks are
        // kept.
        if (this.videoCapturer != null && this.manualVideoCapture != null) {
            this.startCapture();
            return;
        }
        try {
            // Blacklisted models switch texture capture off. A nonzero
            // RongRTCUtils.isCaptureToTextureAvailable then overrides both this and the factory's
            // result: 1 turns it on, and any other nonzero value turns it off.
            for (int i = 0; i < TEXTURE_BLACK_LIST.length; i++) {
                if (TextUtils.equals(Build.MODEL, TEXTURE_BLACK_LIST[i])) {
                    isCaptureToTextureAvailable = false;
                    break;
                }
            }
            if (RongRTCUtils.isCaptureToTextureAvailable != 0) {
                isCaptureToTextureAvailable = RongRTCUtils.isCaptureToTextureAvailable == 1;
            }
            FinLog.d(TAG, "isCaptureToTextureAvailable :" + isCaptureToTextureAvailable);
            CameraEnumerator enumerator = new Camera1Enumerator(isCaptureToTextureAvailable);
            createCameraCapture(enumerator, cameraSelection);
            if (videoCapturer == null) {
                FinLog.e(TAG, "videoCapture is null");
                return;
            }
            manualVideoCapture = new ManualVideoCapture();
            // The track getters return null until the capturers exist, so they run only after both
            // are set. getTinyVideoTrack also registers manualVideoCapture as the camera's frame
            // observer before capture starts.
            getVideoTrack();
            getTinyVideoTrack();//for add observer
            startCapture();
        } catch (Exception e) {
            FinLog.e(TAG, e.getMessage());
        }
    }

    /**
     * Picks the first front-facing device that yields a capturer, otherwise any other device, and
     * reports which kind through cameraSelection.onDone. Throws when no device yields a capturer.
     */
    private void createCameraCapture(CameraEnumerator enumerator, CameraSelection cameraSelection) {
        final String[] deviceNames = enumerator.getDeviceNames();
        // First, try to find front facing camera
        numberOfCameras = deviceNames.length;
        FinLog.v(TAG, "Looking for front facing cameras. numberOfCameras = " + numberOfCameras);
        for (String deviceName : deviceNames) {

            if (enumerator.isFrontFacing(deviceName)) {
                FinLog.v(TAG, "Creating front facing camera capturer. deviceName : " + deviceName);
                videoCapturer = enumerator.createCapturer(deviceName, null);

                if (videoCapturer != null) {
                    if (cameraSelection != null) {
                        cameraSelection.onDone(true);
                    }
                    return;
                }
            }
        }

        // Front facing camera not found, try something else
        FinLog.v(TAG, "Looking for other cameras.");
        for (String deviceName : deviceNames) {
            if (!enumerator.isFrontFacing(deviceName)) {
                FinLog.v(TAG, "Creating other camera capturer.");
                videoCapturer = enumerator.createCapturer(deviceName, null);

                if (videoCapturer != null) {
                    if (cameraSelection != null) {
                        cameraSelection.onDone(false);
                    }
                    return;
                }
            }
        }
        throw new RuntimeException("No camera found for this device!");
    }

    public void switchCameraInternal(CameraVideoCapturer.CameraSwitchHandler cameraSwitchHandler) {
        // Switching needs a second camera and an existing capturer; otherwise the handler is never
        // called.
        if (numberOfCameras < 2 || this.videoCapturer == null) {
            return;
        }

        FinLog.v(TAG, "Switch camera");
        this.videoCapturer.switchCamera(cameraSwitchHandler);
    }

    /**
     * Starts both capturers with the configured size and frame rate, so init must already have
     * stored rongRTCConfig. Any exception, including a missing manualVideoCapture, is logged
     * instead of thrown. The same height-first order is used with adaptOutputFormat in
     * getVideoTrack and changeCaptureFormatInternal.
     */
    public void startCapture() {
        if (videoCapturer == null) {
            return;
        }
        try {
            // 采集参数
            // 注意，这里宽高反过来传入
            videoCapturer.startCapture(rongRTCConfig.getVideoHeight(), rongRTCConfig.getVideoWidth(),
                    rongRTCConfig.getVideoFps());
            manualVideoCapture.startCapture(rongRTCConfig.getVideoHeight(), rongRTCConfig.getVideoWidth(),
                    rongRTCConfig.getVideoFps());
        } catch (Exception e) {
            FinLog.e(TAG, e.getMessage());
        }

    }

    /**
     * Each capturer is checked on its own, so stopping also works after release or after a
     * createCaptures call that stopped partway.
     */
    public void stopCapture() {
        try {
            if (videoCapturer != null) {
                videoCapturer.stopCapture();
            }
            if (manualVideoCapture != null) {
                manualVideoCapture.stopCapture();
            }
        } catch (Exception e) {
            FinLog.e(TAG, e.getMessage());
        }

    }

    public void muteAudio(boolean mute) {
        setAudioEnabled(!mute);
    }

    /**
     * Muting video stops the camera instead of disabling the track; unmuting restarts capture with
     * the current config.
     */
    public void muteVideo(boolean mute) {
        if (mute) {
            stopCapture();
        } else {
            startCapture();
        }

    }

    /**
     * No effect until getAudioTrack has created the track.
     */
    public void setAudioEnabled(boolean enabled) {
        if (this.audioTrack != null) {
            audioTrack.setEnabled(enabled);
        }
    }


    /**
     * 开始录制音频
     **/
    public int startAudioRecording(String path) {
        // Returns the factory's result, or 0 when no factory exists.
        if (this.factory != null) {
            return this.factory.startAudioRecording(path);
        }
        return 0;
    }

    /**
     * 停止录制音频 *
     */
    public int stopAudioRecording() {
        if (this.factory != null) {
            return this.factory.stopAudioRecording();
        }
        return 0;
    }

    public void switchSpeaker(boolean switchToSpeaker) {
    }

    /**
     * Replaces the constructor's set: googEchoCancellation is off and googDAEchoCancellation is
     * on, while the other keys keep the constructor's values. Factory creation calls this just
     * before getAudioTrack, which consumes audioConstraints.
     */
    protected void createMediaConstraints() {

        // 音频参数
        audioConstraints = new MediaConstraints();

        FinLog.v(TAG, "Disabling audio processing");

        audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair(AUDIO_ECHO_CANCELLATION_CONSTRAINT, "false"));
        audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair(AUDIO_GOOGECHO_CANCELLATION_CONSTRAINT, "false"));
        audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair(AUDIO_GOOGECHO_CANCELLATION2_CONSTRAINT, "false"));
        audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair(AUDIO_GOOGDAE_ECHOCANCELLATION_CONSTRAINT, "true"));
        audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair(AUDIO_AUTO_GAIN_CONTROL_CONSTRAINT, "true"));
        audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair(AUDIO_HIGH_PASS_FILTER_CONSTRAINT, "true"));
        audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair(AUDIO_NOISE_SUPPRESSION_CONSTRAINT, "true"));

    }

    /**
     * Creates the main stream once without adding any tracks. Its id, userId + "_RongCloudRTC", is
     * also stored as the key that getResolutinInfo reports under. Returns null while no factory
     * exists.
     */
    public MediaStream getMediaStream() {
        FinLog.v(TAG, "getMediaStream()");
        if (mediaStream == null && factory != null) {
            videoStreamId = getUserID() + "_RongCloudRTC";
            FinLog.v(TAG, "getMediaStream() streamId: " + videoStreamId);
            mediaStream = factory.createLocalMediaStream(videoStreamId);
        }

        return mediaStream;
    }

    public MediaStream getTinyMediaStream() {
        // Built only once the tiny track exists, which needs the camera and manual capture from
        // createCaptures; until then null is returned and a later call tries again.
        if (tinyMediaStream == null && factory != null) {
            VideoTrack tiny = getTinyVideoTrack();
            if (tiny != null) {
                tinyVideoStreamId = getUserID() + "_RongCloudRTC" + TINY;
                FinLog.v(TAG, "getTinyMediaStream() tinyStreamId: " + tinyVideoStreamId);
                tinyMediaStream = factory.createLocalMediaStream(tinyVideoStreamId);
                tinyMediaStream.addTrack(tiny);
            }
        }

        return tinyMediaStream;
    }

    /**
     * Returns the cached stream for the output's tag. Otherwise it builds a stream with id
     * userId_tag that holds the tag's custom video track, and caches it. With no factory the
     * result is null and nothing is cached; the local variable shadows the customMediaStream
     * field, which is left untouched.
     */
    public MediaStream getCustomMediaStream(RongRTCAVOutputStream avOutputStream) {
        FinLog.v(TAG, "getCustomMediaStream()");
        MediaStream customMediaStream = customStreams.get(avOutputStream.getTag());
        if (customMediaStream != null) {
            return customMediaStream;
        }

        if (factory != null) {
            String streamId = getUserID() + "_" + avOutputStream.getTag();
            FinLog.v(TAG, "getCustomMediaStream() streamId: " + streamId);
            customMediaStream = factory.createLocalMediaStream(streamId);
            customMediaStream.addTrack(getCustomVideoTrack(avOutputStream));
            customStreams.put(avOutputStream.getTag(), customMediaStream);
        }
        return customMediaStream;
    }

    /**
     * Creates the audio source and track once, using audioConstraints as they are at that moment,
     * and enables the track; later constraint changes do not reach an existing track.
     */
    public AudioTrack getAudioTrack() {
        FinLog.v(TAG, "Create audio track " + userID);
        if (audioTrack == null && this.factory != null) {
            audioSource = this.factory.createAudioSource(audioConstraints);
            audioTrack = this.factory.createAudioTrack(getUserID() + "_RongCloudRTC_audio", audioSource);
            audioTrack.setEnabled(true);
        }

        return audioTrack;
    }

    public VideoTrack getVideoTrack() {

        // Needs both the factory and the camera capturer; while either is missing it returns null
        // without caching, which is why createCaptures calls it again after the capturer exists.
        if (videoTrack == null && factory != null && this.videoCapturer != null) {
            videoSource = factory.createVideoSource(this.videoCapturer);
            // Recorded in the same height-first order passed to adaptOutputFormat, for example
            // "640X480" for height 640 and width 480.
            videoResolution = rongRTCConfig.getVideoHeight() + "X" + rongRTCConfig.getVideoWidth();
            videoSource.adaptOutputFormat(rongRTCConfig.getVideoHeight(), rongRTCConfig.getVideoWidth(), rongRTCConfig.getVideoFps());
            videoTrack = factory.createVideoTrack(getUserID() + "_RongCloudRTC_video", videoSource);

        }
        return videoTrack;

    }

    /**
     * Cached per tag. When the output has no sender capture, it returns null and caches nothing,
     * so a later call can try again. The source is kept in customVideoSources so release can
     * dispose it, and the factory must already exist.
     */
    public VideoTrack getCustomVideoTrack(RongRTCAVOutputStream avOutputStream){
        VideoTrack customTrack = this.customVideoTracks.get(avOutputStream.getTag());
        if (customTrack != null) {
            return customTrack;
        }
        SenderVideoCapture senderVideoCapture = avOutputStream.getSenderVideoCapture();
        if (senderVideoCapture == null) {
            FinLog.v(TAG, "getCustomMediaStream() senderVideoCapture: " + senderVideoCapture);
            return customTrack;
        }
        VideoSource source = this.factory.createVideoSource(senderVideoCapture);
        String videoTrackId = getUserID() + "_" +  avOutputStream.getTag() + "_video";
        customTrack = this.factory.createVideoTrack(videoTrackId, source);
        customVideoSources.put(avOutputStream.getTag(),source);
        customVideoTracks.put(avOutputStream.getTag(), customTrack);
        FinLog.v(TAG, "getCustomMediaStream() videoTrack: " + customTrack);
        return customTrack;
    }

    /**
     * 视频小流
     **/
    public VideoTrack getTinyVideoTrack() {
        if (tinyVideoTrack == null && factory != null && manualVideoCapture != null && videoCapturer != null) {
            // Routes camera frames into manualVideoCapture, which is the capturer behind the tiny
            // video source.
            videoCapturer.setManualCaptureDataObserver(manualVideoCapture);

            tinyVideoSource = factory.createVideoSource(manualVideoCapture);

            int[] trackParams = tinyVideoTrackConfig();

            // Stored in trackParams order, index 0 then index 1, which is the order
            // adaptOutputFormat receives.
            tinyVideoResolution = trackParams[0] + "X" + trackParams[1];
            tinyVideoSource.adaptOutputFormat(trackParams[0], trackParams[1], rongRTCConfig.getVideoFps());
            tinyVideoTrack = factory.createVideoTrack(getUserID() + "_RongCloudRTC_video_tiny", tinyVideoSource);
        }
        return tinyVideoTrack;
    }


    /**
     * 视频小流参数计算
     **/
    private int[] tinyVideoTrackConfig() {
        /**
         * 按照比例对小流重新计算宽高，并取 16 的倍数
         */
        int[] tinyWidthAndHeight = {144, 176};
        // Index 0 pairs with the video width and index 1 with the height. The scale is the larger
        // of height/176 and width/144, and each dimension is divided by it and rounded through
        // getInt to a multiple of 16. With div dividing its arguments, height 352 and width 288
        // give a scale of 2, so 176/16=11 and 144/16=9, returning {144, 176}. If a step throws,
        // the array is returned as written so far.
        try {
            double maxDegree = Math.max(
                    RongRTCUtils.div(rongRTCConfig.getVideoHeight(), tinyWidthAndHeight[1]),
                    RongRTCUtils.div(rongRTCConfig.getVideoWidth(), tinyWidthAndHeight[0]));
            tinyWidthAndHeight[1] = RongRTCUtils.getInt(RongRTCUtils.div(RongRTCUtils.div(rongRTCConfig.getVideoHeight(), maxDegree),16)) * 16;
            tinyWidthAndHeight[0] = RongRTCUtils.getInt(RongRTCUtils.div(RongRTCUtils.div(rongRTCConfig.getVideoWidth(), maxDegree),16)) * 16;
            FinLog.v(TAG, "tinyVideoTrackConfig videoHeight=" + rongRTCConfig.getVideoHeight() + ",videoWidth=" + rongRTCConfig.getVideoWidth() +
                    "\ntinyVideoTrackWidth=" + tinyWidthAndHeight[0] + ",tinyVideoTrackHeight=" + tinyWidthAndHeight[1]);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return tinyWidthAndHeight;
    }


    /**
     * Disposes the custom, main, tiny and audio sources, then the factory, then the EGL state. The
     * track, stream and capturer references are cleared after the try block, so they are cleared
     * even when a dispose throws. Because factory becomes null, a later init builds a new one.
     */
    public void release() {
        FinLog.v(TAG, "release()");
        try {
            // Custom sources are disposed before the factory that created them.
            for (VideoSource videoSource : customVideoSources.values()) {
                videoSource.dispose();
            }
            customVideoSources.clear();
            customVideoTracks.clear();
            customStreams.clear();

            if (videoSource != null) {
                videoSource.dispose();
                videoSource = null;
                FinLog.v(TAG, "close video source.");
            }

            if (tinyVideoSource != null) {
                tinyVideoSource.dispose();
                tinyVideoSource = null;
                FinLog.v(TAG, "close tiny video source.");
            }

            if (audioSource != null) {
                audioSource.dispose();
                audioSource = null;
                FinLog.v(TAG, "close audio source.");
            }

            if (factory != null) {
                FinLog.v(TAG, "release factory " + factory);
                factory.dispose();
                factory = null;
            }

            EglBaseManager.releaseAll();
        } catch (Exception e) {
            e.printStackTrace();
        }
        mediaStream = null;
        videoTrack = null;
        audioTrack = null;
        tinyMediaStream = null;
        tinyVideoTrack = null;
        videoCapturer = null;
        manualVideoCapture = null;

    }

    public static RongRTCLocalSourceManager getInstance() {
        return instance;
    }

    public RongRTCConnectionFactory getFactory() {
        return factory;
    }

    /**
     * Must run before any capture or track method, since it stores the config they read and builds
     * the factory. A repeated call keeps the existing factory but replaces the context and config.
     */
    public void init(Context context, RongRTCConfig rongRTCConfig) {
        this.mContext = context;
        this.rongRTCConfig = rongRTCConfig;
        createRongRTCConnectionFactory(context);
    }

    private void createRongRTCConnectionFactory(Context context) {
        try {
            FinLog.v(TAG, "createRongRTCConnectionFactory");
            if (factory != null) {
                FinLog.v(TAG, "factory is not null!  " + factory);
                return;
            }
            RongRTCAudioManager.setBlacklistDeviceForOpenSLESUsage(RongRTCUtils.blacklistDeviceForOpenSLESUsage);

            // If global initialization fails, the method returns with no factory, so every getter
            // keeps returning null.
            if (!RongRTCConnectionFactory.initializeAndroidGlobals(context, true, true, true)) {
                FinLog.e("init", "RongRTCConnectionFactory init failed!");
                return;
            }

            // The sink is only stored in the static field; nothing else in this class reads it.
            logSink = new EngineCallbackLogSink(Logging.Severity.LS_NONE);

            // Field trials are set before the factory is constructed, so the factory starts with
            // them.
            RongRTCConnectionFactory.initializeFieldTrials(
                    "WebRTC-ImprovedBitrateEstimate/Enabled/WebRTC-FlexFEC-03/Enabled/");

            RongRTCConnectionFactory.Options options = new RongRTCConnectionFactory.Options();

            options.disableNetworkMonitor = true;
            options.disableEncryption = false;

            factory = new RongRTCConnectionFactory(options);
            boolean isH264Supported = MediaCodecVideoEncoder.isH264HwSupported();
            FinLog.i(TAG, "isH264Supported = " + isH264Supported);

            // Hardware acceleration is set up only when EGL14 is available and the view manager
            // has a shared base context; its return value becomes the default for texture capture.
            if (EglBase14.isEGL14Supported() && RongRTCVideoViewManager.getInstance().getBaseContext() != null) {
                FinLog.v(TAG, "setVideoHwAccelerationOptions");
                isCaptureToTextureAvailable = factory.setVideoHwAccelerationOptions(
                        RongRTCVideoViewManager.getInstance().getBaseContext(),
                        RongRTCVideoViewManager.getInstance().getBaseContext());
            }

            // Constraints are rebuilt first, so the audio source that getAudioTrack creates uses
            // this set.
            createMediaConstraints();
            getAudioTrack();
            isRTConnectionFactoryInited = true;

            // Models listed in AGC_CONFIG_MAP override agcDefaultConfig, which otherwise stays 6.
            if (AGC_CONFIG_MAP.get(Build.MODEL) != null) {
                agcDefaultConfig = AGC_CONFIG_MAP.get(Build.MODEL);
            }
            factory.setDefaultAgcConfig(agcDefaultConfig);
        } catch (Exception e) {
            // Any failure marks the factory as not initialized. A factory that was already
            // constructed stays in place, so the next init returns early at the null check.
            isRTConnectionFactoryInited = false;
            FinLog.e(TAG, e.getMessage());
        }
    }

    public RongRTCConfig getRongRTCConfig() {
        return rongRTCConfig;
    }

    public void changeCaptureFormat(int width, int height, int framerate) {
        changeCaptureFormatInternal(width, height, framerate);
    }

    /**
     * Changes only the main video source's output format, not the camera's capture size, in the
     * same height-first order as getVideoTrack, and updates the reported resolution to match.
     */
    private void changeCaptureFormatInternal(int width, int height, int framerate) {
        if(videoCapturer == null){
            FinLog.e(TAG, "Failed to change capture format. " + "Video: " + " Error : ");
            return;
        }
        FinLog.v(TAG, "changeCaptureFormat: " + width + "x" + height + "@" + framerate);
        videoResolution = height + "X" + width;
        videoSource.adaptOutputFormat(height, width, framerate);
    }

    /**
     * Recomputes the tiny size from the current rongRTCConfig, so call it after the config's video
     * size changes; it does nothing before the tiny source exists.
     */
    public void changeTinyVideoTrack(){
        if(tinyVideoSource != null){
            int[] trackParams = tinyVideoTrackConfig();
            tinyVideoResolution = trackParams[0] + "X" + trackParams[1];
            tinyVideoSource.adaptOutputFormat(trackParams[0], trackParams[1], rongRTCConfig.getVideoFps());
        }
    }
    /**
     * 本地摄像头选择
     */
    public interface CameraSelection {
        /**
         * 选择前置回调
         *
         * @param isFront true:前置
         */
        void onDone(boolean isFront);
    }

    /**
     * Maps each stream id to its resolution array, for example {"<userId>_RongCloudRTC":
     * [{"simulcast":1,"resolution":"640X480"}]}. The tiny entry is added only when the config
     * enables the tiny stream.
     */
    public JSONObject getResolutinInfo() {
        JSONObject resolutionObj = new JSONObject();
        try {
            resolutionObj.put(videoStreamId, getVideoResolution());
            if (rongRTCConfig.isEnableTinyStream()) {
                resolutionObj.put(tinyVideoStreamId, getTinyVideoResolution());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return resolutionObj;
    }

    /**
     * Wraps the tiny resolution in a one-element array marked simulcast 2, while the main stream
     * is marked 1.
     */
    public JSONArray getTinyVideoResolution() {
        JSONObject mediaObject = new JSONObject();
        JSONArray mediaObjectArray = new JSONArray();
        try {
            mediaObject.put("simulcast", 2);
            mediaObject.put("resolution", tinyVideoResolution);
            mediaObjectArray.put(mediaObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return mediaObjectArray;
    }

    /**
     * The resolution string stays empty until getVideoTrack or changeCaptureFormat sets it.
     */
    public JSONArray getVideoResolution() {
        JSONObject mediaObject = new JSONObject();
        JSONArray mediaObjectArray = new JSONArray();
        try {
            mediaObject.put("simulcast", 1);
            mediaObject.put("resolution", videoResolution);
            mediaObjectArray.put(mediaObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return mediaObjectArray;
    }
}
