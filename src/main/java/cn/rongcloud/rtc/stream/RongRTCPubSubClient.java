package cn.rongcloud.rtc.stream;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

import cn.rongcloud.rtc.CenterManager;
import cn.rongcloud.rtc.RTCErrorCode;
import cn.rongcloud.rtc.callback.RongRTCResultCallBack;
import cn.rongcloud.rtc.callback.RongRTCResultUICallBack;
import cn.rongcloud.rtc.core.IceCandidate;
import cn.rongcloud.rtc.core.MediaStream;
import cn.rongcloud.rtc.core.StatsReport;
import cn.rongcloud.rtc.core.VideoRenderer;
import cn.rongcloud.rtc.core.VideoTrack;
import cn.rongcloud.rtc.engine.connection.RongRTCConnectionEvents;
import cn.rongcloud.rtc.engine.view.RongRTCVideoView;
import cn.rongcloud.rtc.media.NetState;
import cn.rongcloud.rtc.media.RongMediaSignalClient;
import cn.rongcloud.rtc.media.RongRTCConnectionClient;
import cn.rongcloud.rtc.media.sdp.MediaServerRTCManager;
import cn.rongcloud.rtc.media.sdp.Task;
import cn.rongcloud.rtc.proxy.message.ModifyResourceMessage;
import cn.rongcloud.rtc.proxy.message.PublishResourceMessage;
import cn.rongcloud.rtc.proxy.message.UnPublishResourceMessage;
import cn.rongcloud.rtc.proxy.message.messagebeans.MediaResourceInfo;
import cn.rongcloud.rtc.stream.local.RongRTCAVOutputStream;
import cn.rongcloud.rtc.stream.local.RongRTCCapture;
import cn.rongcloud.rtc.stream.local.RongRTCLocalSourceManager;
import cn.rongcloud.rtc.stream.remote.RongRTCAVInputStream;
import cn.rongcloud.rtc.user.RongRTCLocalUser;
import cn.rongcloud.rtc.utils.FinLog;
import cn.rongcloud.rtc.utils.ReportUtil;

import io.rong.imlib.IMLibRTCClient;
import io.rong.imlib.RongIMClient;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

import static cn.rongcloud.rtc.RTCErrorCode.PublishMediaStreamIsNull;
import static cn.rongcloud.rtc.RTCErrorCode.RongRTCCodeIMError;
import static cn.rongcloud.rtc.RTCErrorCode.RongRTCCodeNotInRoom;
import static cn.rongcloud.rtc.RTCErrorCode.RongRTCCodeParameterError;
import static cn.rongcloud.rtc.RTCErrorCode.RongRTCCodePublishStreamsHasReachedMaxCount;
import static cn.rongcloud.rtc.RTCErrorCode.RongRTCCodeRTCConnectionIsNull;
import static cn.rongcloud.rtc.RTCErrorCode.RongRTCCodeSessionDegotiateSetRemoteError;
import static cn.rongcloud.rtc.RTCErrorCode.UNKNOWN_ERROR;

public class RongRTCPubSubClient {
    private static final String TAG = "RongRTCPubSubClient";
    /**
     * Lazily created shared instance, built by getInstance.
     */
    private static RongRTCPubSubClient instance;
    /**
     * Only TYPE_USER is passed in the calls shown; it is the scope argument of every
     * rtcPutInnerDatum call in this class.
     */
    private static final int TYPE_ROOM = 1;
    private static final int TYPE_USER = 2;
    private String userId;
    /**
     * Set through setRoomId and used in every report and in the data writes for publish, unpublish
     * and subscribe; modifyResource reads the room id from CenterManager instead.
     */
    private String roomId;
    private RongRTCVideoView localViewView;

    /**
     * Created in init and null until then, which is why the unpublish, subscribe, reconnect and
     * userLeft tasks check it for null before using it.
     */
    private RongRTCConnectionClient rongRTCConnectionClient;
    //是否开启小流
    private boolean isSupportTinyStream = false;
    /**
     * Set through setLocalUser. initLocalUserMedia and makeSurePublishResource rewrite its output
     * streams from the server's resource list, and initLocalUserMedia throws if it is still null.
     */
    private RongRTCLocalUser localUser;

    /**
     * true while the connection client is being closed; reconnect and userLeft tasks are skipped meanwhile
     */
    private boolean isClosing = false;
    /**
     * Cleared whenever a reconnect task starts and set to true once that task's SDP exchange
     * succeeds.
     */
    private boolean isConnected;
    private boolean isIceConnected = false;
    /**
     * The last value passed to onNetStateChanged, or null before the first call, so the first
     * state other than NONE counts as a change.
     */
    private NetState netState;

    /**
     * Private so that getInstance is the only way to get the client.
     */
    private RongRTCPubSubClient() {
    }

    /**
     * Double-checked creation: the lock is taken only while no instance exists yet, and the second
     * null test stops two threads from both creating one.
     */
    public static RongRTCPubSubClient getInstance() {
        if (null == instance) {
            synchronized (RongRTCPubSubClient.class) {
                if (null == instance) {
                    instance = new RongRTCPubSubClient();
                }
            }
        }
        return instance;
    }

    /**
     * Builds a new connection client for this user, replacing any earlier one. Of the connection
     * events, only ICE disconnection and an added video track cause any action here; the others
     * are ignored.
     */
    public void init(final String userId) {
        this.userId = userId;
        this.rongRTCConnectionClient = new RongRTCConnectionClient(userId, new RongRTCConnectionEvents() {
            @Override
            public void onIceCandidate(String map, IceCandidate iceCandidate) {

            }

            @Override
            public void onIceCandidatesRemoved(String name, IceCandidate[] iceCandidates) {

            }

            @Override
            public void onIceConnected(String name) {
            }

            // Losing ICE connectivity queues a reconnect task, which exchanges SDP again with the
            // restart flag set.
            @Override
            public void onIceDisconnected(String name) {
                //断流
                startReconnected();
            }

            @Override
            public void onRongRTCConnectionClosed(String name) {

            }

            @Override
            public void onRongRTCConnectionStatsReady(String name, StatsReport[] statsReports) {

            }

            @Override
            public void onRongRTCConnectionError(String name, String error) {

            }

            // Passes each remote video track, with its user id, media id and type, on to
            // CenterManager, which takes care of rendering and notification.
            @Override
            public void onVideoTackAdded(String userId, String mediaId, MediaType mediaType, VideoTrack videoTrack) {
                FinLog.v(TAG, "onVideoTackAdded() userID: " + userId + " tag: "
                        + mediaId + " mediaType: " + mediaType + " videoTrack: " + videoTrack);
                CenterManager.getInstance().onVideoTrackAdd(userId, mediaId,
                        mediaType, videoTrack);
            }
        });
    }


    /**
     * Serializes each resource's JSON object into one JSON array string. A null list gives an
     * empty string and an empty list gives "[]", so the stored datum can tell "nothing given"
     * apart from "nothing published".
     */
    private String parsePublishData(List<MediaResourceInfo> uriList) {
        String uriListStr = "";
        if (uriList != null) {
            JSONArray uriJsonArray = new JSONArray();
            for (MediaResourceInfo avStream : uriList) {
                uriJsonArray.put(avStream.getJsonObject());
            }
            uriListStr = uriJsonArray.toString();
        }
        return uriListStr;
    }


    /**
     * Key under which the published resource JSON is stored, at user scope.
     */
    private static String PUBLISH_RESOURCE_DATA_KEY = "uris";

    /**
     * Publishes one or two local streams. Room and argument checks run right away; the stream work
     * and SDP exchange run later in a queued task. The caller hears success only after both the
     * exchange and the write of the resulting resource list to the IM server succeed.
     */
    public void publishResource(final List<RongRTCAVOutputStream> localAvStreams, final RongRTCResultUICallBack callBack) {
        // Reports that a publish task started, before any check, so failed checks still show up as
        // a task followed by its error.
        ReportUtil.appReport(ReportUtil.TAG_PUBLISH, ReportUtil.SUFFIX_TASK, ReportUtil.KEY_ROOMID, roomId);
        if (!CenterManager.getInstance().isInRoom()) {
            ReportUtil.appReportE(ReportUtil.TAG_PUBLISH, roomId, RTCErrorCode.RongRTCCodeNotInRoom.getValue());
            callBack.onFailed(RongRTCCodeNotInRoom);
            return;
        }


        // Accepts exactly one or two entries; for example a list of three is rejected with a
        // parameter error before anything is queued.
        if (localAvStreams == null || localAvStreams.size() == 0 || localAvStreams.size() > 2) {
            if (callBack != null) {
                ReportUtil.appReportE(ReportUtil.TAG_PUBLISH, roomId, RongRTCCodeParameterError.getValue());
                callBack.onFailed(RongRTCCodeParameterError);
            }
            return;
        }

        // Two entries must differ in media type, which in practice means one audio and one video;
        // two video entries, even with different tags, are rejected.
        if (localAvStreams.size() == 2 && localAvStreams.get(0).getMediaType() == localAvStreams.get(1).getMediaType()) {
            if (callBack != null) {
                ReportUtil.appReportE(ReportUtil.TAG_PUBLISH, roomId, RongRTCCodeParameterError.getValue());
                callBack.onFailed(RongRTCCodeParameterError);
            }
            return;
        }


        Task task = new Task() {
            @Override
            public void run() {

                FinLog.v(TAG, "publishResource()");

                // The default stream carries the default audio and video tracks, and the tiny
                // stream carries the low-resolution copy of the default video.
                MediaStream mediaStream = RongRTCLocalSourceManager.getInstance().getMediaStream(); //音头流
                MediaStream tinyMediaStream = RongRTCLocalSourceManager.getInstance().getTinyMediaStream(); //小流

                // With no default stream there is nothing to attach tracks to, so the task reports
                // the error and ends before touching the connection.
                if (mediaStream == null) {
                    ReportUtil.appReportE(ReportUtil.TAG_PUBLISH, roomId, PublishMediaStreamIsNull.getValue());
                    taskDone();
                    return;
                }

                //非默认直播流
                for (RongRTCAVOutputStream localAvStream : localAvStreams) {
                    // A video entry with a tag other than the default tag gets its own MediaStream
                    // from the local source manager and is added to the connection by itself.
                    if (!CenterManager.RONG_TAG.equals(localAvStream.getTag()) && localAvStream.getMediaType() == MediaType.VIDEO) {
                        //每个视频流独立一个MediaStream
                        MediaStream customMediaStream = RongRTCLocalSourceManager.getInstance().getCustomMediaStream(localAvStream);
                        // The limit check runs before the new custom stream is added. With a
                        // maximum of 3, for example, a connection already holding 3 streams passes
                        // the check and one holding 4 fails it.
                        if (rongRTCConnectionClient.getPublishedStreamSize() > RongMediaSignalClient.getInstance().getMaxStreamCount()) {
                            ReportUtil.appReportE(ReportUtil.TAG_PUBLISH, roomId, RongRTCCodePublishStreamsHasReachedMaxCount.getValue());
                            callBack.onFailed(RongRTCCodePublishStreamsHasReachedMaxCount);

                            taskDone();
                            return;
                        }

                        // When the source manager has no stream for this entry, the entry is
                        // skipped and publishing goes on with the rest of the list.
                        if (customMediaStream != null) {
                            boolean result = rongRTCConnectionClient.addStream(customMediaStream);
                            if (!result) {
                                ReportUtil.appReportE(ReportUtil.TAG_PUBLISH, roomId, RongRTCCodeSessionDegotiateSetRemoteError.getValue());
                                callBack.onFailed(RongRTCCodeSessionDegotiateSetRemoteError);

                                taskDone();
                                return;
                            }
                        }
                    } else if (localAvStream.getMediaType() == MediaType.AUDIO && CenterManager.RONG_TAG.equals(localAvStream.getTag())) {
                        //随直播音视频流一起
                        mediaStream.addTrack(RongRTCLocalSourceManager.getInstance().getAudioTrack());
                    } else if (localAvStream.getMediaType() == MediaType.VIDEO && CenterManager.RONG_TAG.equals(localAvStream.getTag())) {
                        // The default video track is added to the default stream before that
                        // stream is put on the connection, so the stream enters the connection
                        // with its video track already attached.
                        mediaStream.addTrack(RongRTCLocalSourceManager.getInstance().getVideoTrack());
                        boolean result = rongRTCConnectionClient.addStream(mediaStream);
                        //默认直播流，以及默认直播流的小流
                        if (!result) {
                            // A failed addStream on the default stream ends the task with
                            // RongRTCCodeRTCConnectionIsNull; unlike the other failures, this path
                            // sends no error report.
                            callBack.onFailed(RongRTCCodeRTCConnectionIsNull);
                            taskDone();
                            return;
                        }
                        // The tiny video track is attached whenever a tiny stream exists, but the
                        // tiny stream goes on the connection only if tiny streams are switched on.
                        if (tinyMediaStream != null) {
                            tinyMediaStream.addTrack(RongRTCLocalSourceManager.getInstance().getTinyVideoTrack());
                        }

                        //默认直播流的小流
                        if (isSupportTinyStream && tinyMediaStream != null) {
                            boolean isAdded = rongRTCConnectionClient.addStream(tinyMediaStream);
                            if (!isAdded) {
                                ReportUtil.appReportE(ReportUtil.TAG_PUBLISH, roomId, RongRTCCodeRTCConnectionIsNull.getValue());
                                callBack.onFailed(RongRTCCodeRTCConnectionIsNull);

                                taskDone();
                                return;
                            }
                        }
                    }
                }

                // After the connection's streams are set up, one SDP exchange publishes them all.
                // Its success callback gets the server's resource list, which then becomes the
                // data stored for this user.
                rongRTCConnectionClient.exchangeRemoteSDP(new RongRTCConnectionClient.ExchangeSDPCallBack() {
                    @Override
                    public void onSuccess(final List<MediaResourceInfo> publishResources) {
                        FinLog.v(TAG, "exchangeRemoteSDP success");
                        // Updating the local streams first also sets the resource state of each
                        // returned info from the current mute state, so the JSON built on the next
                        // line already carries those states.
                        initLocalUserMedia(publishResources);

                        String publish = parsePublishData(publishResources);
                        PublishResourceMessage message = new PublishResourceMessage(publishResources);
                        FinLog.v(TAG, "publish = " + publish);
                        // Stores the resource JSON at user scope under the "uris" key and sends
                        // the encoded PublishResourceMessage alongside it under the
                        // "RCRTC:PublishResource" name. The caller is told only after this write
                        // finishes.
                        IMLibRTCClient.getInstance().rtcPutInnerDatum(roomId, TYPE_USER, PUBLISH_RESOURCE_DATA_KEY, publish,
                                "RCRTC:PublishResource", new String(message.encode()), new RongIMClient.OperationCallback() {
                                    @Override
                                    public void onSuccess() {
                                        ReportUtil.appReportR(ReportUtil.TAG_PUBLISH, roomId, 0);
                                        callBack.onSuccess();
                                        taskDone();
                                    }

                                    @Override
                                    public void onError(RongIMClient.ErrorCode e) {
                                        ReportUtil.appReportE(ReportUtil.TAG_PUBLISH, roomId, e.getValue());
                                        callBack.onFailed(RongRTCCodeIMError);

                                        taskDone();
                                    }
                                });
                    }

                    @Override
                    public void onFailed(RTCErrorCode errorCode) {
                        ReportUtil.appReportE(ReportUtil.TAG_PUBLISH, roomId, errorCode.getValue());
                        FinLog.e(TAG, "setRTCUserData onFailed errorCode: " + errorCode);
                        callBack.onFailed(errorCode);

                        taskDone();
                    }
                });
            }
        };
        MediaServerRTCManager.getInstance().offerTask(task);
    }

    /**
     * No upper bound on the list. A video entry with another tag than "RongCloudRTC" has its own
     * stream removed from the connection. For a default video entry the first video track of the
     * default stream is removed, and the tiny stream is removed from the connection. For an audio
     * entry the first audio track is removed.
     */
    public void unPublishResource(final List<RongRTCAVOutputStream> localAvStreams, final RongRTCResultUICallBack callBack) {
        ReportUtil.appReport(ReportUtil.TAG_UNPUBLISH, ReportUtil.SUFFIX_TASK, ReportUtil.KEY_ROOMID, roomId);

        if (!CenterManager.getInstance().isInRoom()) {
            ReportUtil.appReportE(ReportUtil.TAG_UNPUBLISH, roomId, RongRTCCodeNotInRoom.getValue());
            callBack.onFailed(RongRTCCodeNotInRoom);
            return;
        }
        if (localAvStreams == null || localAvStreams.size() == 0) {
            if (callBack != null) {
                ReportUtil.appReportE(ReportUtil.TAG_UNPUBLISH, roomId, RongRTCCodeParameterError.getValue());
                callBack.onFailed(RongRTCCodeParameterError);
            }
            return;
        }
        // Removes the requested streams or tracks from the connection, exchanges SDP, and then
        // writes the server's remaining resource list back at user scope.
        Task task = new Task() {
            @Override
            public void run() {
                if (rongRTCConnectionClient == null) {
                    ReportUtil.appReportE(ReportUtil.TAG_UNPUBLISH, roomId, RongRTCCodeRTCConnectionIsNull.getValue());
                    callBack.onFailed(RongRTCCodeRTCConnectionIsNull);
                    taskDone();
                    return;
                }

                MediaStream localMediaStream = RongRTCLocalSourceManager.getInstance().getMediaStream();
                MediaStream localTinyMediaStream = RongRTCLocalSourceManager.getInstance().getTinyMediaStream();

                // Tracks are removed from the default stream in place, so that the following SDP
                // exchange no longer offers them.
                for (RongRTCAVOutputStream outputStream : localAvStreams) {
                    if (!CenterManager.RONG_TAG.equals(outputStream.getTag()) && outputStream.getMediaType() == MediaType.VIDEO) {
                        rongRTCConnectionClient.removeStream(RongRTCLocalSourceManager.getInstance().getCustomMediaStream(outputStream));
                    } else if (outputStream.getMediaType() == MediaType.VIDEO) {
                        if (localMediaStream.videoTracks != null && localMediaStream.videoTracks.size() > 0) {
                            localMediaStream.removeTrack(localMediaStream.videoTracks.get(0));
                        }

                        if (rongRTCConnectionClient != null) {
                            boolean isRemoved = rongRTCConnectionClient.removeStream(localTinyMediaStream);
                            if (!isRemoved) {
                                ReportUtil.appReportE(ReportUtil.TAG_UNPUBLISH, roomId, RongRTCCodeRTCConnectionIsNull.getValue());
                                callBack.onFailed(RongRTCCodeRTCConnectionIsNull);
                                taskDone();
                                return;
                            }
                        }
                    } else if (outputStream.getMediaType() == MediaType.AUDIO) {
                        if (localMediaStream.audioTracks != null && localMediaStream.audioTracks.size() > 0) {
                            localMediaStream.removeTrack(localMediaStream.audioTracks.get(0));
                        }
                    }
                }


                // The unpublish message lists the streams the caller asked to remove, built from
                // the request. The stored datum is built instead from what the server still
                // reports as published after the exchange.
                final List<MediaResourceInfo> unPublishResourceList = new ArrayList<>();
                for (RongRTCAVOutputStream outputStream : localAvStreams) {
                    unPublishResourceList.add(new MediaResourceInfo(outputStream));
                }
                rongRTCConnectionClient.exchangeRemoteSDP(new RongRTCConnectionClient.ExchangeSDPCallBack() {
                    @Override
                    public void onSuccess(final List<MediaResourceInfo> publishResources) {
                        // After an unpublish, publishResources holds the resources that are still
                        // published. Its JSON replaces the user's "uris" entry, while the message
                        // tells others which streams were removed.
                        String publish = parsePublishData(publishResources);
                        UnPublishResourceMessage message = new UnPublishResourceMessage(unPublishResourceList);

                        IMLibRTCClient.getInstance().rtcPutInnerDatum(roomId, TYPE_USER, PUBLISH_RESOURCE_DATA_KEY, publish,
                                "RCRTC:UnpublishResource", new String(message.encode()), new RongIMClient.OperationCallback() {
                                    @Override
                                    public void onSuccess() {
                                        ReportUtil.appReportR(ReportUtil.TAG_UNPUBLISH, roomId, 0);
                                        callBack.onSuccess();
                                        taskDone();
                                    }

                                    @Override
                                    public void onError(RongIMClient.ErrorCode e) {
                                        ReportUtil.appReportE(ReportUtil.TAG_UNPUBLISH, roomId, e.getValue());
                                        callBack.onFailed(RongRTCCodeIMError);
                                        taskDone();
                                    }
                                });
                    }

                    @Override
                    public void onFailed(RTCErrorCode errorCode) {
                        ReportUtil.appReportE(ReportUtil.TAG_UNPUBLISH, roomId, errorCode.getValue());
                        FinLog.e(TAG, "setRTCUserData onFailed errorCode: " + errorCode);
                        callBack.onFailed(errorCode);
                        taskDone();
                    }
                });
            }
        };

        MediaServerRTCManager.getInstance().offerTask(task);
    }

    /**
     * Subscribes to remote input streams. The SDP exchange is queued, and the stream states move
     * INIT to SUBSCRIBING, then to SUBSCRIBED on success or back to INIT on failure.
     */
    public void subscribeResources(final List<RongRTCAVInputStream> inputStreams, final RongRTCResultUICallBack callBack) {
        ReportUtil.appReport(ReportUtil.TAG_SUBSCRIBE, ReportUtil.SUFFIX_TASK, ReportUtil.KEY_ROOMID, roomId);
        if (!CenterManager.getInstance().isInRoom()) {
            ReportUtil.appReportE(ReportUtil.TAG_SUBSCRIBE, roomId, RongRTCCodeNotInRoom.getValue());
            callBack.onFailed(RongRTCCodeNotInRoom);
            return;
        }
        if (inputStreams == null || inputStreams.size() == 0) {
            if (callBack != null) {
                ReportUtil.appReportE(ReportUtil.TAG_SUBSCRIBE, roomId, RongRTCCodeParameterError.getValue());
                callBack.onFailed(RongRTCCodeParameterError);
            }
            return;
        }

        Task task = new Task() {

            @Override
            public void run() {
                // Start time of the task, used only to log how long the exchange took.
                final long currentTime = System.currentTimeMillis();
                FinLog.v(TAG, "subscribeResources() run");
                if (rongRTCConnectionClient == null) {
                    if (callBack != null) {
                        callBack.onFailed(RongRTCCodeRTCConnectionIsNull);
                    }

                    ReportUtil.appReportE(ReportUtil.TAG_SUBSCRIBE, roomId, RongRTCCodeRTCConnectionIsNull.getValue());
                    taskDone();
                    return;
                }

                // Only streams in INIT move to SUBSCRIBING. A stream already subscribed or in
                // another state keeps its state through the whole operation, because the result
                // handlers change only streams that are in SUBSCRIBING.
                for (RongRTCAVInputStream inputStream : inputStreams) {
                    if (inputStream.getAVInputStreamState().equals(RongRTCAVInputStreamState.INIT)) {
                        inputStream.setAVInputStreamState(RongRTCAVInputStreamState.SUBSCRIBING);
                    }
                    FinLog.i(TAG, "subscribeResources() inputStream.getMediaUrl(): "
                            + inputStream.getMediaUrl() + " type: " + inputStream.getMediaType());
                }
                rongRTCConnectionClient.exchangeRemoteSDP(new RongRTCConnectionClient.ExchangeSDPCallBack() {
                    @Override
                    public void onSuccess(List<MediaResourceInfo> exchangeSDPInfoList) {
                        ReportUtil.appReportR(ReportUtil.TAG_SUBSCRIBE, roomId, 0);
                        FinLog.v(TAG, "subscribeResources onSuccess() costTime = " + (System.currentTimeMillis() - currentTime));
                        for (RongRTCAVInputStream inputStream : inputStreams) {
                            if (inputStream.getAVInputStreamState().equals(RongRTCAVInputStreamState.SUBSCRIBING)) {
                                inputStream.setAVInputStreamState(RongRTCAVInputStreamState.SUBSCRIBED);
                            }
                        }
                        //判断是否需要更新自身发布资源
                        if (makeSurePublishResource(exchangeSDPInfoList)) {
                            FinLog.e(TAG, "publishResource error, makeSurePublishResource");
                            String publish = parsePublishData(exchangeSDPInfoList);
                            PublishResourceMessage message = new PublishResourceMessage(exchangeSDPInfoList);
                            IMLibRTCClient.getInstance().rtcPutInnerDatum(roomId, TYPE_USER, PUBLISH_RESOURCE_DATA_KEY, publish,
                                    "RCRTC:PublishResource", new String(message.encode()), new RongIMClient.OperationCallback() {
                                        @Override
                                        public void onSuccess() {
                                        }

                                        @Override
                                        public void onError(RongIMClient.ErrorCode e) {
                                        }
                                    });
                        }
                        // The caller's success does not depend on the republish write above, since
                        // that write runs with empty callbacks.
                        if (callBack != null) {
                            callBack.onSuccess();
                        }
                        taskDone();
                    }

                    @Override
                    public void onFailed(RTCErrorCode errorCode) {
                        ReportUtil.appReportE(ReportUtil.TAG_SUBSCRIBE, roomId, errorCode.getValue());
                        FinLog.e(TAG, "subscribeResources onFailed() errorCode: " + errorCode);
                        for (RongRTCAVInputStream inputStream : inputStreams) {
                            if (inputStream.getAVInputStreamState().equals(RongRTCAVInputStreamState.SUBSCRIBING)) {
                                inputStream.setAVInputStreamState(RongRTCAVInputStreamState.INIT);
                            }
                        }

                        if (callBack != null) {
                            // Every exchange failure reaches the caller as UNKNOWN_ERROR; the real
                            // code appears only in the report and the log.
                            callBack.onFailed(UNKNOWN_ERROR);
                        }
                        taskDone();
                    }
                });
            }
        };

        MediaServerRTCManager.getInstance().offerTask(task);
    }

    /**
     * Caller-started unsubscribe: passing false selects the app-side report prefix.
     */
    public void unSubscribeResources(final List<RongRTCAVInputStream> inputStreams, final RongRTCResultUICallBack callBack) {
        this.onUnSubscribeResources(inputStreams, false, callBack);
    }

    /**
     * @param isLocal selects the "L-" or "A-" prefix of the report event
     */
    public void onUnSubscribeResources(final List<RongRTCAVInputStream> inputStreams, boolean isLocal, final RongRTCResultUICallBack callBack) {
        // The report prefix joins the side marker with the unsubscribe tag, and the task, result
        // and error events all share it.
        String code = ReportUtil.TAG_UNSUBSCRIBE;
        String action = isLocal ? ReportUtil.PREFIX_LIB : ReportUtil.PREFIX_APP;
        final String prefix = action + code;
        ReportUtil.report(prefix + ReportUtil.SUFFIX_TASK, ReportUtil.KEY_ROOMID, roomId);
        if (!CenterManager.getInstance().isInRoom()) {
            callBack.onFailed(RongRTCCodeNotInRoom);
            ReportUtil.reportE(prefix, ReportUtil.KEY_ROOMIDCODE, roomId, RongRTCCodeNotInRoom.getValue());
            return;
        }

        if (inputStreams == null || inputStreams.size() == 0) {
            if (callBack != null) {
                callBack.onFailed(RongRTCCodeParameterError);
                ReportUtil.reportE(prefix, ReportUtil.KEY_ROOMIDCODE, roomId, RongRTCCodeParameterError.getValue());
            }
            return;
        }

        Task task = new Task() {

            @Override
            public void run() {
                FinLog.i(TAG, "unSubscribeResources run()");
                if (rongRTCConnectionClient == null) {
                    callBack.onFailed(RongRTCCodeRTCConnectionIsNull);
                    ReportUtil.reportE(prefix, ReportUtil.KEY_ROOMIDCODE, roomId, RongRTCCodeRTCConnectionIsNull.getValue());
                    taskDone();
                    return;
                }

                // Only SUBSCRIBED streams move to UNSUBSCRIBING. On success they return to INIT,
                // and on failure they go back to SUBSCRIBED, so a failed unsubscribe leaves them
                // as they were before.
                for (RongRTCAVInputStream inputStream : inputStreams) {
                    if (inputStream.getAVInputStreamState().equals(RongRTCAVInputStreamState.SUBSCRIBED)) {
                        inputStream.setAVInputStreamState(RongRTCAVInputStreamState.UNSUBSCRIBING);
                    }
                }
                rongRTCConnectionClient.exchangeRemoteSDP(new RongRTCConnectionClient.ExchangeSDPCallBack() {
                    @Override
                    public void onSuccess(List<MediaResourceInfo> exchangeSDPInfoList) {
                        ReportUtil.report(prefix + ReportUtil.SUFFIX_RESULT, ReportUtil.KEY_ROOMIDCODE, roomId, 0);
                        for (RongRTCAVInputStream inputStream : inputStreams) {
                            if (inputStream.getAVInputStreamState().equals(RongRTCAVInputStreamState.UNSUBSCRIBING)) {
                                inputStream.setAVInputStreamState(RongRTCAVInputStreamState.INIT);
                            }
                        }
                        callBack.onSuccess();

                        taskDone();
                    }

                    @Override
                    public void onFailed(RTCErrorCode errorCode) {
                        ReportUtil.reportE(prefix, ReportUtil.KEY_ROOMIDCODE, roomId, errorCode.getValue());
                        for (RongRTCAVInputStream inputStream : inputStreams) {
                            if (inputStream.getAVInputStreamState().equals(RongRTCAVInputStreamState.UNSUBSCRIBING)) {
                                inputStream.setAVInputStreamState(RongRTCAVInputStreamState.SUBSCRIBED);
                            }
                        }
                        callBack.onFailed(errorCode);
                        FinLog.e(TAG, "unSubscribeResources onFailed() errorCode: " + errorCode);
                        taskDone();
                    }
                });
            }
        };

        MediaServerRTCManager.getInstance().offerTask(task);
    }

    //修改直播的audio、video 参数
    public void modifyResource(final List<MediaResourceInfo> resources, List<MediaResourceInfo> tinyInterfaceArrayList, final RongRTCResultCallBack callback) {
        if (!CenterManager.getInstance().isInRoom()) {
            callback.onFailed(RongRTCCodeNotInRoom);
            return;
        }
        String publish = parsePublishData(resources);
        FinLog.i(TAG, "setRTCUserData publish " + publish);

        initLocalUserMedia(resources);
        String id = CenterManager.getInstance().getRongRTCRoom().getRoomId();
        if (TextUtils.isEmpty(id))
            return;

        // The message carries the tiny-stream list, while the stored datum is built from the main
        // resource list.
        ModifyResourceMessage message = new ModifyResourceMessage(tinyInterfaceArrayList);
        IMLibRTCClient.getInstance().rtcPutInnerDatum(id, TYPE_USER, PUBLISH_RESOURCE_DATA_KEY, publish,
                "RCRTC:ModifyResource", new String(message.encode()), new RongIMClient.OperationCallback() {
                    @Override
                    public void onSuccess() {
                        if (callback != null) {
                            callback.onSuccess();
                        }
                    }

                    @Override
                    public void onError(RongIMClient.ErrorCode e) {
                        if (callback != null) {
                            // IM error codes are converted to RTC error codes through
                            // RTCErrorCode.valueOf, without mapping them to one fixed code.
                            callback.onFailed(RTCErrorCode.valueOf(e.getValue()));
                        }
                    }
                });
    }


    /**
     * Queues an SDP exchange with the restart flag set. isConnected is cleared first, even when
     * the task then exits early because no client exists yet or release is closing it.
     */
    private void startReconnected() {
        FinLog.v(TAG, "startReconnected()");
        Task task = new Task() {
            @Override
            public void run() {
                isConnected = false;
                if (rongRTCConnectionClient == null || isClosing) {
                    taskDone();
                    return;
                }

                // The callback keeps the task so that taskDone can be called from inside it,
                // possibly after several retried exchanges.
                rongRTCConnectionClient.exchangeRemoteSDP(true, new ReconnectCallBack(this));
            }
        };
        MediaServerRTCManager.getInstance().offerTask(task);
    }


    /**
     * Queues one SDP exchange on the current connection. Both success and failure just end the
     * task, and the caller gets no result.
     */
    public void userLeft() {
        FinLog.v(TAG, "userLeft");
        Task task = new Task() {
            @Override
            public void run() {
                if (rongRTCConnectionClient == null || isClosing) {
                    taskDone();
                    return;
                }
                rongRTCConnectionClient.exchangeRemoteSDP(new RongRTCConnectionClient.ExchangeSDPCallBack() {
                    @Override
                    public void onSuccess(List<MediaResourceInfo> exchangeSDPInfoList) {
                        taskDone();
                    }

                    @Override
                    public void onFailed(RTCErrorCode errorCode) {
                        taskDone();
                    }
                });
            }
        };

        MediaServerRTCManager.getInstance().offerTask(task);
    }

    /**
     * Handles the reconnect exchange. Success sets isConnected and ends the task; failure either
     * starts another exchange with this same callback or ends the task, so the task stays open
     * across all the retries.
     */
    private class ReconnectCallBack implements RongRTCConnectionClient.ExchangeSDPCallBack {
        private Task task;

        public ReconnectCallBack(Task task) {
            this.task = task;
        }

        @Override
        public void onSuccess(List<MediaResourceInfo> exchangeSDPInfoList) {
            FinLog.v(TAG, "reconnect success()");
            isConnected = true;
            task.taskDone();
        }

        @Override
        public void onFailed(RTCErrorCode errorCode) {
            FinLog.e(TAG, "reconnect errorCode: " + errorCode);
            // A retry starts at once, with no delay or retry count in this class, as long as the
            // client exists, its connection is still usable and the device has a connected
            // network. As soon as any of the three fails, the task ends without isConnected being
            // set.
            if (rongRTCConnectionClient != null && rongRTCConnectionClient.isConnectionAvailable() && isNetWorkAvailable()) {
                rongRTCConnectionClient.exchangeRemoteSDP(true, this);
            } else {
                task.taskDone();
            }
        }
    }

    /**
     * Checks the device's active network through ConnectivityManager. No active network at all (a
     * null NetworkInfo) counts as unavailable, as does a network that is present but not
     * connected.
     */
    private boolean isNetWorkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager)
                CenterManager.getInstance().getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = connectivityManager.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnected();
    }


    /**
     * Must be set before publishing or subscribing, because reports and data writes use this value
     * rather than asking CenterManager.
     */
    public void setRoomId(String roomId) {
        this.roomId = roomId;
    }

    public void setLocalUser(RongRTCLocalUser localUser) {
        this.localUser = localUser;
    }

    /**
     * 用返回的资源信息同步更新localUser 的输出流
     */
    private void initLocalUserMedia(List<MediaResourceInfo> publishResourceList) {
        if (localUser == null) {
            throw new RuntimeException("initLocalUserMedia() local User is null !");
        }

        // Matches by media type together with tag. For example, a returned VIDEO info with the
        // default tag updates every local VIDEO stream that has the default tag. Infos with no
        // match are left alone, and a local stream can be updated more than once if several infos
        // match it.
        for (MediaResourceInfo publishInfo : publishResourceList) {
            for (RongRTCAVOutputStream stream : localUser.getLocalAvStreams()) {
                if (publishInfo.getType() == stream.getMediaType() && publishInfo.getTag().equals(stream.getTag())) {
                    updateOutputStreamState(stream, publishInfo);
                }
            }
        }
    }


    /**
     * Returns true when at least one matching local stream has an empty media URL while the
     * server's info has a non-empty URI, and fills in those streams along the way. A null local
     * user or a null list returns false and changes nothing.
     */
    private boolean makeSurePublishResource(List<MediaResourceInfo> publishResourceList) {
        boolean needRePublish = false;
        if (localUser == null || publishResourceList == null) {
            return needRePublish;
        }

        for (MediaResourceInfo publishInfo : publishResourceList) {
            for (RongRTCAVOutputStream stream : localUser.getLocalAvStreams()) {
                if (publishInfo.getType() == stream.getMediaType() && publishInfo.getTag().equals(stream.getTag())) {
                    if (TextUtils.isEmpty(stream.getMediaUrl()) && !TextUtils.isEmpty(publishInfo.getUri())) {
                        needRePublish = true;
                        updateOutputStreamState(stream, publishInfo);
                    }
                }
            }
        }
        return needRePublish;
    }

    /**
     * Copies stream id, type and URI from the server info into the local stream. It then sets the
     * resource state of both objects from the capture mute flags, so the info serialized
     * afterwards matches the local stream. Types other than VIDEO and AUDIO keep their states.
     */
    private void updateOutputStreamState(RongRTCAVOutputStream stream, MediaResourceInfo info) {
        stream.setMediaId(info.getStreamId());
        stream.setMediaType(info.getType());
        stream.setMediaUrl(info.getUri());
        //按视频静音状态设置资源状态
        if (info.getType().equals(MediaType.VIDEO)) {
            if (RongRTCCapture.getInstance().isMuteVideo()) {
                info.setResourceState(ResourceState.DISABLED);
                stream.setResourceState(ResourceState.DISABLED);
            } else {
                info.setResourceState(ResourceState.NORMAL);
                stream.setResourceState(ResourceState.NORMAL);
            }
        }
        //按音频静音状态设置资源状态
        if (info.getType().equals(MediaType.AUDIO)) {
            if (RongRTCCapture.getInstance().isMuteAudio()) {
                info.setResourceState(ResourceState.DISABLED);
                stream.setResourceState(ResourceState.DISABLED);
            } else {
                info.setResourceState(ResourceState.NORMAL);
                stream.setResourceState(ResourceState.NORMAL);
            }
        }
    }

    /**
     * Closes the connection client once. isClosing is true only while close() runs, so a second
     * release during that time returns at once. With no client, release only logs.
     */
    public void release() {
        if (isClosing) {
            return;
        }
        FinLog.v(TAG, "release rongRTCConnectionClient start");
        if (rongRTCConnectionClient != null) {
            isClosing = true;
            rongRTCConnectionClient.close();
        }
        isClosing = false;
        FinLog.v(TAG, "release rongRTCConnectionClient end");
    }

    /**
     * Read only when the default video stream is published; it decides whether the tiny stream is
     * also added to the connection.
     */
    public void setSupportTinyStream(boolean supportTinyStream) {
        isSupportTinyStream = supportTinyStream;
    }

    /**
     * listener for net changed
     */
    public void onNetStateChanged(NetState netState) {
        FinLog.v(TAG, "onNetStateChanged state = " + netState);
        if (this.netState != netState) {
            if (netState != NetState.NONE && rongRTCConnectionClient != null && CenterManager.getInstance().isInRoom()) {
                startReconnected();
            }
        }
        this.netState = netState;
    }

    public NetState getNetState() {
        return netState;
    }

    /**
     * When the connection is usable, the connection client attaches the renderer. Otherwise the
     * renderer is added straight to the track, so a remote track still gets a renderer while the
     * connection is down.
     */
    public void renderVideoTrack(VideoTrack remoteVideoTrack, VideoRenderer videoRenderer) {
        if (rongRTCConnectionClient != null && rongRTCConnectionClient.isConnectionAvailable()) {
            rongRTCConnectionClient.renderVideoTrack(remoteVideoTrack, videoRenderer);
            FinLog.v(TAG, "renderVideoTrack:: " + remoteVideoTrack);
        } else {
            FinLog.v(TAG, "renderVideoTrack:: " + remoteVideoTrack);
            remoteVideoTrack.addRenderer(videoRenderer);
        }
    }
}
