/*
 * Holds the video and audio settings for an RTC session, filled in through the nested Builder. The
 * Builder starts from the 480P_15f_1 profile, a 100 to 500 rate range and an audio bitrate percent
 * of 0.8. build() copies every Builder field into a new config and maps the codec enum to the H264
 * or VP8 connection string. The rate setters and videoProfile() share a static flag in
 * RongRTCUtils, so the order of Builder calls, and calls on earlier Builders, decide whether a
 * profile's default rates are applied. After build, only the profile, width, height and fps can be
 * changed through setters.
 */
package cn.rongcloud.rtc;

import cn.rongcloud.rtc.utils.RongRTCUtils;

/***
 * RongRTCLib Video configuration information
 */

public class RongRTCConfig {

    /**
     * Collects settings with chained setters. Each setter returns the same Builder, so calls can
     * be strung together before build().
     */
    public static class Builder {

        private boolean isAudioOnly;
        private RongRTCVideoCodecs videoCodecs;
        private RongRTCVideoProfile videoProfile;
        private int videoWidth;
        private int videoHeight;
        private int videoFps;
        private boolean enableTinyStream;
        private int minRate;
        private int maxRate;
        private int cameraDisplayOrientation;
        private int frameOrientation;
        private double audioBitratePercent;


        /**
         * The profile constructor takes width, height and fps in that order, so 480P_15f_1 gives
         * width 480, height 640 and 15 fps. videoProfile and videoCodecs stay null until they are
         * set.
         */
        public Builder() {
            this.videoWidth = RongRTCVideoProfile.RONGRTC_VIDEO_PROFILE_480P_15f_1.getVideoWidth();
            this.videoHeight = RongRTCVideoProfile.RONGRTC_VIDEO_PROFILE_480P_15f_1.getVideoHeight();
            this.videoFps = RongRTCVideoProfile.RONGRTC_VIDEO_PROFILE_480P_15f_1.getVideoFps();
            this.minRate = 100;
            this.maxRate = 500;
            this.cameraDisplayOrientation = 0;
            this.frameOrientation = -1;
            this.audioBitratePercent = 0.8;
        }


        public Builder setAudioOnly(boolean isAudioOnly) {
            this.isAudioOnly = isAudioOnly;
            return this;
        }


        /**
         * 设置房间默认编解码器,默认H264
         *
         * @param videoCodecs
         *      VP8
         *      H264
         * @return 默认编解码器配置
         */
        public Builder videoCodecs(RongRTCVideoCodecs videoCodecs) {
            // A null codec is ignored and keeps the previous choice. If no codec is chosen at all,
            // build() leaves the connection codec string at H264.
            if (videoCodecs == null) {
                return this;
            }
            this.videoCodecs = videoCodecs;
            return this;
        }

        /**
         * 设置是否开启小视频
         *
         * @param enable
         *      false，不开启 true，开启小视频
         * @return 小视频配置
         */
        public Builder enableTinyStream(boolean enable) {
            this.enableTinyStream = enable;
            return this;
        }

        /**
         * 设置最小码率,默认为100
         *
         * @param minRate
         * 码率最小值
         * @return 最小码率
         */
        public Builder setMinRate(int minRate) {
            this.minRate = minRate;
            // Marks the rates as user-chosen in a static flag that every Builder shares. Once the
            // flag is true, later videoProfile() calls on this or any other Builder skip
            // RongRTCUtils.setDefaultRate. This class only ever sets the flag to true.
            RongRTCUtils.customRate = true;
            return this;
        }

        /**
         * 设置最大码率,默认为500
         *
         * @param maxRate
         * 码率最大值
         * @return 最大码率
         */
        public Builder setMaxRate(int maxRate) {
            this.maxRate = maxRate;
            // Sets the same static flag as setMinRate, with the same effect on later
            // videoProfile() calls.
            RongRTCUtils.customRate = true;
            return this;
        }

        public Builder setCameraDisplayOrientation(int cameraDisplayOrientation) {
            this.cameraDisplayOrientation = cameraDisplayOrientation;
            return this;
        }

        public Builder setFrameOrientation(int frameOrientation) {
            this.frameOrientation = frameOrientation;
            return this;
        }

        /**
         * 设置房间默认 videoprofile
         *
         * @param videoProfile
         *      RONGRTC_VIDEO_PROFILE_INVALID
         *      RONGRTC_VIDEO_PROFILE_144P_15f_2
         *      RONGRTC_VIDEO_PROFILE_144P_24f_2
         *      ......
         *
         * @return 默认 videoprofile 配置
         */
        public Builder videoProfile(RongRTCVideoProfile videoProfile) {
            // A null profile leaves the profile, width, height and fps unchanged.
            if (videoProfile == null) {
                return this;
            }
            this.videoProfile = videoProfile;
            // Reads the enum's private fields directly, which the enclosing class is allowed to
            // do, and overwrites the constructor defaults. For example, 720P_15f sets width 720,
            // height 1280 and fps 15.
            this.videoHeight = videoProfile.videoHeight;
            this.videoWidth = videoProfile.videoWidth;
            this.videoFps = videoProfile.videoFps;

            // Order matters here. If setMinRate or setMaxRate ran before this call, on this
            // Builder or an earlier one, setDefaultRate is skipped. The rates chosen through those
            // setters are still stored in this Builder either way.
            if (!RongRTCUtils.customRate) {
                RongRTCUtils.setDefaultRate(videoProfile);
            }
            return this;
        }

        public Builder setAudioBitratePercent(double audioBitrate) {
            this.audioBitratePercent = audioBitrate;
            return this;
        }

        /**
         * Each call makes a new config from the Builder's current values, so one Builder can
         * produce several configs.
         */
        public RongRTCConfig build(){
            return new RongRTCConfig(this);
        }

    }




    public static final String CONNECTION_VIDEO_CODECS_VP9 = "VP9";
    public static final String CONNECTION_VIDEO_CODECS_VP8 = "VP8";
    public static final String CONNECTION_VIDEO_CODECS_H264 = "H264";

    /**
     * Stays H264 unless the Builder's codec is VP8.
     */
    private String connectionCodecs = RongRTCConfig.CONNECTION_VIDEO_CODECS_H264;

    private int minRate = 100;
    private int maxRate = 500;
    /**
     * Copied from the Builder's isAudioOnly, so true means an audio-only session.
     */
    private boolean isVideoClosed = false;
    private int cameraDisplayOrientation = 0;
    private int frameOrientation = -1;
    private double audioBitratePercent = 0.8;

    private int videoWidth = RongRTCVideoProfile.RONGRTC_VIDEO_PROFILE_480P_15f_1.getVideoWidth();
    private int videoHeight = RongRTCVideoProfile.RONGRTC_VIDEO_PROFILE_480P_15f_1.getVideoHeight();
    private int videoFps = RongRTCVideoProfile.RONGRTC_VIDEO_PROFILE_480P_15f_1.getVideoFps();

    /**
     * Null when the Builder never received a profile, even though width, height and fps still hold
     * the 480P_15f_1 defaults.
     */
    private RongRTCConfig.RongRTCVideoProfile videoProfile;
    private RongRTCConfig.RongRTCVideoCodecs videoCodecs;

    private boolean enableTinyStream;


    /**
     * Every field is assigned here, so the field initializers above never survive construction.
     * The one exception is connectionCodecs, which keeps its initializer when the codec is null.
     */
    private RongRTCConfig(RongRTCConfig.Builder builder) {
        this.videoWidth = builder.videoWidth;
        this.videoHeight = builder.videoHeight;
        this.videoFps = builder.videoFps;

        this.videoProfile = builder.videoProfile;
        this.videoCodecs = builder.videoCodecs;

        this.enableTinyStream = builder.enableTinyStream;
        this.minRate = builder.minRate;
        this.maxRate = builder.maxRate;

        this.cameraDisplayOrientation = builder.cameraDisplayOrientation;

        this.frameOrientation = builder.frameOrientation;

        this.audioBitratePercent = builder.audioBitratePercent;

        this.isVideoClosed = builder.isAudioOnly;

        // A null codec matches neither branch, so connectionCodecs keeps its H264 initializer.
        if (builder.videoCodecs == RongRTCVideoCodecs.H264) {
            this.connectionCodecs = RongRTCConfig.CONNECTION_VIDEO_CODECS_H264;
        } else if (builder.videoCodecs == RongRTCVideoCodecs.VP8) {
            this.connectionCodecs = RongRTCConfig.CONNECTION_VIDEO_CODECS_VP8;
        }

    }

    /**
     * Changes only the stored profile. Unlike Builder.videoProfile, it leaves width, height and
     * fps as they were, so those need their own setters.
     */
    public void setVideoProfile(RongRTCVideoProfile videoProfile) {
        this.videoProfile = videoProfile;
    }

    public void setVideoWidth(int videoWidth) {
        this.videoWidth = videoWidth;
    }

    public void setVideoHeight(int videoHeight) {
        this.videoHeight = videoHeight;
    }

    public void setVideoFps(int videoFps) {
        this.videoFps = videoFps;
    }

    public RongRTCVideoCodecs getVideoCodecs() {
        return videoCodecs;
    }

    public RongRTCConfig.RongRTCVideoProfile getVideoProfile() {
        return videoProfile;
    }

    public boolean isEnableTinyStream(){
        return enableTinyStream;
    }

    public String getConnectionCodecs() {
        return connectionCodecs;
    }

    public int getMinRate() {
        return minRate;
    }

    public int getMaxRate() {
        return maxRate;
    }

    public boolean isVideoClosed() {
        return isVideoClosed;
    }

    public int getVideoWidth() {
        return videoWidth;
    }


    public int getVideoHeight() {
        return videoHeight;
    }


    public int getVideoFps() {
        return videoFps;
    }

    public int getCameraDisplayOrientation() {
        return cameraDisplayOrientation;
    }

    public double getAudioBitratePercent() {
        return audioBitratePercent;
    }

    public int getFrameOrientation() {
        return frameOrientation;
    }

    /**
     * RONGRTC Support Video Resolution
     */
    public enum RongRTCVideoProfile {
        /**
         * 无效
         */
        RONGRTC_VIDEO_PROFILE_INVALID(0, 0, 0),
        /**
         * The 144P constants share the first value 144 and differ in the second: 176 with the _2
         * suffix and 256 without one.
         */
        RONGRTC_VIDEO_PROFILE_144P_15f_2(144, 176, 15),
        RONGRTC_VIDEO_PROFILE_144P_24f_2(144, 176, 24),
        RONGRTC_VIDEO_PROFILE_144P_30f_2(144, 176, 30),
        RONGRTC_VIDEO_PROFILE_144P_15f(144, 256, 15),
        RONGRTC_VIDEO_PROFILE_144P_24f(144, 256, 24),
        RONGRTC_VIDEO_PROFILE_144P_30f(144, 256, 30),
        RONGRTC_VIDEO_PROFILE_240P_15f_1(240, 240, 15),
        RONGRTC_VIDEO_PROFILE_240P_24f_1(240, 240, 24),
        RONGRTC_VIDEO_PROFILE_240P_30f_1(240, 240, 30),
        RONGRTC_VIDEO_PROFILE_240P_15f(240, 320, 15),
        RONGRTC_VIDEO_PROFILE_240P_24f(240, 320, 24),
        RONGRTC_VIDEO_PROFILE_240P_30f(240, 320, 30),
        RONGRTC_VIDEO_PROFILE_360P_15f_1(368, 480, 15),
        RONGRTC_VIDEO_PROFILE_360P_24f_1(368, 480, 24),
        RONGRTC_VIDEO_PROFILE_360P_30f_1(368, 480, 30),
        RONGRTC_VIDEO_PROFILE_360P_15f_2(368, 640, 15),
        RONGRTC_VIDEO_PROFILE_360P_24f_2(368, 640, 24),
        RONGRTC_VIDEO_PROFILE_360P_30f_2(368, 640, 30),
        RONGRTC_VIDEO_PROFILE_480P_15f_1(480, 640, 15),
        RONGRTC_VIDEO_PROFILE_480P_24f_1(480, 640, 24),
        RONGRTC_VIDEO_PROFILE_480P_30f_1(480, 640, 30),
        RONGRTC_VIDEO_PROFILE_480P_15f_2(480, 720, 15),
        RONGRTC_VIDEO_PROFILE_480P_24f_2(480, 720, 24),
        RONGRTC_VIDEO_PROFILE_480P_30f_2(480, 720, 30),
        RONGRTC_VIDEO_PROFILE_720P_15f(720, 1280, 15),
        RONGRTC_VIDEO_PROFILE_720P_24f(720, 1280, 24),
        RONGRTC_VIDEO_PROFILE_720P_30f(720, 1280, 30),
        RONGRTC_VIDEO_PROFILE_1080P_15f(1088, 1920, 15),
        RONGRTC_VIDEO_PROFILE_1080P_24f(1088, 1920, 24),
        RONGRTC_VIDEO_PROFILE_1080P_30f(1088, 1920, 30);

        private int videoHeight;
        private int videoWidth;
        private int videoFps;

        /**
         * The arguments are width, height and fps, so the first number in each constant is the
         * width. For example, 1080P_30f yields width 1088 and height 1920.
         */
        private RongRTCVideoProfile(int videoWidth, int videoHeight, int videoFps) {
            this.videoWidth = videoWidth;
            this.videoHeight = videoHeight;
            this.videoFps = videoFps;
        }

        public int getVideoHeight() {
            return videoHeight;
        }

        public int getVideoFps() {
            return videoFps;
        }

        public int getVideoWidth() {
            return videoWidth;
        }

    }

    /**
     * Codec choices for Builder.videoCodecs. build() maps each one to the matching
     * CONNECTION_VIDEO_CODECS string.
     */
    public enum RongRTCVideoCodecs {
        VP8, H264
    }

}
