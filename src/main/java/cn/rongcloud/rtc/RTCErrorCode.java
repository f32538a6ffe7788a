/*
 * Maps RTC failures to pairs of a reason text and a numeric code, and turns a numeric code back
 * into its constant. valueOf(int) scans every constant in declaration order and falls back to
 * UNKNOWN_ERROR when no code matches. toString prints both fields for logs.
 */
package cn.rongcloud.rtc;

/**
 * RTC 错误信息
 */
public enum  RTCErrorCode {

    /**
     * Returned by valueOf(int) for any number that no constant carries, so callers get a constant
     * rather than null.
     */
    UNKNOWN_ERROR("unKnow_error", -1),

    RongRTCTokenError("token error", 0),
    RongRTCCodeIMError("IM error", 1),
    RongRTCCodeHttpError("http error", 2),
    RongRTCCodeVoIPpNotAvailable("VoIP not available", 3),

    RongRTCCodeJoinRoomError("join room error", 4000),
    RongRTCCodeNotInRoom("user not in room", 40001),
    RongRTCCodeInternalError("server internal Error", 40002),
    RongRTCCodeNoMatchedRoom("no matched room", 40003),
    RongRTCCodeInvalidUserId("id invalid", 40004),
    RongRTCCodeJoinRepeatedRoom("join same rooms", 40005),

    /**
     * Shares code 40005 with RongRTCCodeJoinRepeatedRoom, which is declared earlier, so
     * valueOf(40005) stops at RongRTCCodeJoinRepeatedRoom and never returns this constant.
     */
    RongRTCCodeJoinPermissionDeny("RongRTCCodeJoinPermissionDeny", 40005),
    RongRTCCodeServerOK("success", 10000),
    RongRTCCodeTokenInvalid("Token invalid", 41001),
    RongRTCCodeJsonFormatError("RongRTCCodeJsonFormatError", 41002),
    RongRTCCodeSdpFormatError("RongRTCCodeSdpFormatError", 41003),
    RongRTCCodeUdpChannelError("RongRTCCodeUdpChannelError", 41004),
    RongRTCCodeHeaderMissing("Header  App-Key or Token ro RoomId or AuthHost is  missing", 41005),
    RongRTCCodeNotFound("uri notfound", 41006),
    RongRTCCodeAuthHostError("AuthHost  error", 41007),
    RongRTCCodeUndefined("Internal error", 41008),
    RongRTCCodeAppKeyInvalid("Appkey  invalid", 41009),
    RongRTCCodeSignalServerNotConnect("init error", 50000),

    RongRTCCodeParameterError("parameter error", 50001),
    RongRTCCodeJoinToSameRoom("RongRTCCodeJoinToSameRoom", 50002),
    RongRTCCodeRoomNumberTooLong("RongRTCCodeRoomNumberTooLong", 50003),
    RongRTCCodeRoomNumberHasIllegalCharacter("RongRTCCodeRoomNumberHasIllegalCharacter", 50004),

    RongRTCCodeHttpTimeoutError("RongRTCCodeHttpTimeoutError", 50010),
    RongRTCCodeHttpResponseError("RongRTCCodeHttpResponseError", 50011),
    RongRTCCodeHasSubscribedResourceError("RongRTCCodeHasSubscribedResourceError", 50012),
    RongRTCCodeUnSubscribedNotExistResourceError("RongRTCCodeHasSubscribedResourceError", 50013),

    RongRTCCodePublishDuplicateResources("RongRTCCodePublishDuplicateResources", 50020),

    RongRTCCodeSessionDegotiateOfferError("RongRTCCodeSessionDegotiateOfferError", 50021),
    RongRTCCodeSessionDegotiateSetRemoteError("RongRTCCodeSessionDegotiateSetRemoteError", 50022),
    RongRTCCodePublishStreamsHasReachedMaxCount("RongRTCCodePublishStreamsHasReachedMaxCount", 50023),
    RongRTCCodeUnpublishUnexistStream("RongRTCCodeUnpublishUnexistStream", 50024),

    RongRTCCodeSubscribeNotExistResources("RongRTCCodeSubscribeNotExistResources", 50030),
    RongRTCCodeSubscribeDuplicateResources("RongRTCCodeSubscribeDuplicateResources", 50031),
    RongRTCCodeUnsubscribeNotExistResouce("RongRTCCodeUnsubscribeNotExistResouce", 50032),
    RongRTCCodeHttpRequestError("RongRTCCodeHttpRequestError", 50033),
    RongRTCCodeSignalRequestError("RongRTCCodeSignalRequestError", 50034),

    RongRTCCodeSignalServerDisconnect("RongRTCCodeSignalServerDisconnect", 50035),
    RongRTCCodeNetworkUnavailabel("RongRTCCodeNetworkUnavailabel", 50036),
    RongRTCCodeNoStreams("RongRTCCodeNoStreams", 50037),
    RongRTCCodeCameraAccessError("RongRTCCodeCameraAccessError", 50060),
    RongRTCCodeGetCameraCharacteristicsError("GetCameraCharacteristicsError", 50061),
    RongRTCCodeAudioRecordInitError("AudioRecordInitError", 50062),
    RongRTCCodeAudioRecordStartError("AudioRecordStartError", 50063),
    RongRTCCodeAudioRecordError("AudioRecordError", 50064),
    RongRTCCodeRTCConnectionIsNull("RongRTCCodeRTCConnectionIsNull", 50065),
    PublishMediaStreamIsNull("PublishMediaStreamIsNull", 50066),
    SDPRemoteSetError("SDPRemoteSetError", 50067),
    SDPLocalSetError("SDPLocalSetError", 50068);



    /**
     * Text returned by gerReason and shown in toString; only the constructor sets it.
     */
    private String reason;
    /**
     * Numeric code returned by getValue and compared by valueOf(int).
     */
    private int value;

    RTCErrorCode(String reason, int value) {
        this.reason = reason;
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public String gerReason() {
        return reason;
    }

    /**
     * Overloads the built-in valueOf(String) and compares codes, not names. valueOf(41001) returns
     * RongRTCCodeTokenInvalid, and valueOf(7) returns UNKNOWN_ERROR. The scan is linear over all
     * constants, and each call gets a fresh array from values().
     */
    public static RTCErrorCode valueOf(int value) {
        for (RTCErrorCode code : RTCErrorCode.values()) {
            if (code.value == value)
                return code;
        }
        return UNKNOWN_ERROR;
    }



    /**
     * For RongRTCCodeTokenInvalid this yields RTCErrorCode{code: 41001, reason: 'Token invalid'}.
     */
    @Override
    public String toString() {
        return "RTCErrorCode{" +
                "code: " + this.value +
                ", reason: '" + this.reason + '\'' +
                '}';
    }


}
