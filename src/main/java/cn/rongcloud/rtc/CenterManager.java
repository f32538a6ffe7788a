/*
 * Coordinates a client's real-time audio/video room as a single process-wide instance. init wires
 * the session store, message router, capture, media-server and signalling singletons, and joinRoom
 * checks preconditions, prepares local sources and the publish/subscribe client, then asks the IM
 * signalling wrapper to join. Room signalling messages enter through onReceivedMessage and are
 * handled on the main thread. They update the current RongRTCRoom's remote users and streams and
 * are forwarded to the one registered events listener, while messages that arrive before a
 * matching room exists are queued and replayed after a successful join. Membership snapshots from
 * the IM room listener are reconciled by diffUsers, and releaseAll and quitRoom tear room state
 * down again.
 */
package cn.rongcloud.rtc;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import cn.rongcloud.rtc.callback.JoinRoomCallBack;
import cn.rongcloud.rtc.callback.JoinRoomUICallBack;
import cn.rongcloud.rtc.callback.RongRTCResultCallBack;
import cn.rongcloud.rtc.callback.RongRTCResultUICallBack;
import cn.rongcloud.rtc.core.VideoTrack;
import cn.rongcloud.rtc.core.voiceengine.BuildInfo;
import cn.rongcloud.rtc.engine.connection.RongRTCAudioSender;
import cn.rongcloud.rtc.engine.connection.RongRTCVideoSender;
import cn.rongcloud.rtc.engine.report.StatusReportParser;
import cn.rongcloud.rtc.engine.view.RongRTCVideoView;
import cn.rongcloud.rtc.engine.view.RongRTCVideoViewManager;
import cn.rongcloud.rtc.events.RongRTCEglEvnetLisener;
import cn.rongcloud.rtc.events.RongRTCEventsListener;
import cn.rongcloud.rtc.events.RongRTCStatusReportListener;
import cn.rongcloud.rtc.events.RongRTCVideoFrameListener;
import cn.rongcloud.rtc.media.QuitCallback;
import cn.rongcloud.rtc.media.RongMediaSignalClient;
import cn.rongcloud.rtc.media.sdp.MediaServerRTCManager;
import cn.rongcloud.rtc.monitor.NetworkConnectChangedReceiver;
import cn.rongcloud.rtc.proxy.RongIMSignalWrapper;
import cn.rongcloud.rtc.proxy.message.ModifyResourceMessage;
import cn.rongcloud.rtc.proxy.message.PublishResourceMessage;
import cn.rongcloud.rtc.proxy.message.RoomUserStateMessage;
import cn.rongcloud.rtc.proxy.message.UnPublishResourceMessage;
import cn.rongcloud.rtc.proxy.message.messagebeans.MediaResourceInfo;
import cn.rongcloud.rtc.proxy.message.messagebeans.UserState;
import cn.rongcloud.rtc.room.RongRTCRoom;
import cn.rongcloud.rtc.stream.MediaType;
import cn.rongcloud.rtc.stream.ResourceState;
import cn.rongcloud.rtc.stream.RongRTCPubSubClient;
import cn.rongcloud.rtc.stream.local.RongRTCCapture;
import cn.rongcloud.rtc.stream.local.RongRTCLocalSourceManager;
import cn.rongcloud.rtc.stream.remote.RongRTCAVInputStream;
import cn.rongcloud.rtc.user.RongRTCLocalUser;
import cn.rongcloud.rtc.user.RongRTCRemoteUser;
import cn.rongcloud.rtc.utils.FinLog;
import cn.rongcloud.rtc.utils.ReportUtil;
import cn.rongcloud.rtc.utils.RongRTCSessionManager;
import cn.rongcloud.rtc.utils.RongRTCUtils;

import io.rong.common.RLog;
import io.rong.imlib.IMLibRTCClient;
import io.rong.imlib.IRongCallback;
import io.rong.imlib.ModuleManager;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.MessageContent;
import io.rong.imlib.model.RTCUser;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 融云音视频服务中枢管理
 */
public class CenterManager {

    public static final String RONG_TAG = "RongCloudRTC";
    private static String TAG = CenterManager.class.getSimpleName();

    static {
        // Runs once, when the class is first used, before the singleton is built; an Exception
        // from loading the native library is logged and rethrown as a RuntimeException, so class
        // initialisation fails.
        try {
            System.loadLibrary("_RongRTC_so");
            FinLog.d(TAG, "'lib_RongRTC_so.so' loaded!");
        } catch (Exception e) {
            FinLog.e(TAG, e.getMessage());
            throw new RuntimeException("load 'lib_RongRTC_so.so' failed!!");
        }
    }

    /**
     * appKey is set by init and token by onLogin; roomId is stored in joinRoom before the join
     * request completes and is cleared again inside releaseAll.
     */
    private String appKey, token, roomId;
    /**
     * Set by onLogin, then overwritten in joinRoom with the IM wrapper's current user id;
     * diffUsers compares against it to keep the local user out of the new-user list.
     */
    private String userId;
    private Context context;
    private NetworkConnectChangedReceiver networkConnectChangedReceiver;
    private RongRTCConfig rtcConfig;

    /**
     * Holds the last status passed to onIMConnectChanged; it stays null until the first report, so
     * joinRoom fails with the not-connected code until a CONNECTED status has arrived.
     */
    private RongIMClient.ConnectionStatusListener.ConnectionStatus IMStatus;
    private RongRTCRoom rongRTCRoom;
    private RongRTCLocalUser localUser;
    private RongRTCAudioSender rongRTCAudioSender;
    private RongRTCVideoSender rongRTCVideoSender;
    private RongRTCVideoFrameListener rongRTCVideoFrameListener;
    /**
     * Bound to the main looper in the constructor; message handling, release, room-listener work
     * and most listener callbacks are posted here, so they run one at a time in posting order.
     */
    private Handler uiHandler;

    /**
     * Becomes true only after a join succeeds and its queued messages have been replayed, and goes
     * back to false when a posted releaseAll runs.
     */
    private boolean isInRoom;
    public boolean tinyStreamEnable = true;

    public static final String PROFILE = "h264Profile";

    /**
     * Private so the only instance is the one held by SingletonHolder; creating the handler here
     * means every later post targets the main thread whatever thread first called getInstance.
     */
    private CenterManager() {
        uiHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * Only records the status; nothing reacts to a change here, the value is consulted the next
     * time joinRoom runs.
     */
    public void onIMConnectChanged(RongIMClient.ConnectionStatusListener.ConnectionStatus status) {
        IMStatus = status;
    }

    private RongIMSignalWrapper IMSignalWrapper = new RongIMSignalWrapper();

    /**
     * Handling is moved onto the main thread so handleRTCMessage never runs at the same time as
     * releaseAll or another message, and messages are processed in the order they were received.
     */
    public void onReceivedMessage(final Message message) {
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                CenterManager.this.handleRTCMessage(message);
            }
        });
    }

    /**
     * joinRoom later replaces this userId with the IM wrapper's value, so the stored id mainly
     * serves callers that read getUserId before a join.
     */
    public void onLogin(String userId, String token) {
        cacheToken(token);
        setUserId(userId);
    }

    public RongIMSignalWrapper getIMSignalWrapper() {
        return IMSignalWrapper;
    }

    /**
     * Must run before joinRoom, changeVideoSize or createVideoSender, because those read
     * rtcConfig, which is first set here to a default built config; initRTC runs first so the
     * context is stored before any receiver is registered.
     */
    public static void init(Context context, String appKey) {
        getInstance().initRTC(context, appKey);
        RongRTCSessionManager.getInstance().init(context);
        ModuleManager.addMessageRouter(new RongRTCMessageRouter());
        RongRTCCapture.getInstance().init(context);
        // The default configuration from an empty builder; a later setRTCConfig call replaces it
        // and takes effect at the next joinRoom, which passes rtcConfig to the local source
        // manager.
        getInstance().setRTCConfig(new RongRTCConfig.Builder().build());
        MediaServerRTCManager.getInstance().init();
        RongMediaSignalClient.getInstance().init(context);
    }

    /**
     * The context is kept for the whole process and reused by joinRoom when it initialises local
     * sources, so the application context is the appropriate one to pass.
     */
    private void initRTC(Context context, String appKey) {
        //默认设置App上下文
        this.context = context;
        this.appKey = appKey;
        registerNetWorkReceiver();
    }

    /**
     * A failure to register is only logged; init carries on, and the room code does not depend on
     * the receiver being present.
     */
    private void registerNetWorkReceiver() {
        try {
            networkConnectChangedReceiver = new NetworkConnectChangedReceiver();
            IntentFilter mFilter = new IntentFilter();
            mFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            // Besides connectivity changes and device unlock, the receiver also listens for a
            // plain custom action string, which any sender in the process can broadcast.
            mFilter.addAction("action_reconnect");
            mFilter.addAction(Intent.ACTION_USER_PRESENT);
            context.registerReceiver(networkConnectChangedReceiver, mFilter);
        } catch (Exception e) {
            RLog.e(TAG, "registerNetWorkReceiver failed: " + e.getMessage());
        }
    }

    private void cacheToken(String token) {
        this.token = token;
    }

    private void setUserId(String userId) {
        this.userId = userId;
    }

    /**
     * The holder class is loaded on first call, so the instance is created lazily and the JVM's
     * class initialisation makes that creation happen exactly once.
     */
    public static CenterManager getInstance() {
        return SingletonHolder.sInstance;

    }

    public RongRTCRoom getRongRTCRoom() {
        return rongRTCRoom;
    }


    /**
     * Installed only after a successful join and removed by releaseAll; of its four callbacks only
     * onJoined does any work.
     */
    private IMLibRTCClient.RTCRoomActionListener roomActionListener = new IMLibRTCClient.RTCRoomActionListener() {
        @Override
        public void onJoined(final String roomId, final List<RTCUser> users) {
            // The snapshot is reconciled on the main thread so diffUsers sees the same room and
            // remote-user map as message handling does.
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    diffUsers(roomId, users);
                }
            });
        }

        @Override
        public void onExited(String s) {

        }

        @Override
        public void onError(String s, RongIMClient.ErrorCode errorCode) {

        }

        @Override
        public void onJoining(String s) {

        }
    };

    public String getAppKey() {
        return appKey;
    }

    public String getToken() {
        return token;
    }

    public RongRTCConfig getRTCConfig() {
        return rtcConfig;
    }

    /**
     * The EGL listener is read when the runnable runs, not when the failure is reported, so a
     * listener unregistered in between receives nothing.
     */
    public void onCreateEglFailed(final String userId, final String tag, final Exception e) {
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mEglListener != null) {
                        mEglListener.onCreateEglFailed(userId, tag, e);
                    }
                }
            });
        }
    }

    public RongRTCLocalUser getLocalUser() {
        return localUser;
    }


    public void setRTCConfig(RongRTCConfig rtcConfig) {
        this.rtcConfig = rtcConfig;
    }


    /**
     * Checks run in a fixed order and each failure reports its own error code and returns: IM not
     * connected, room already joined, no current IM user id, missing permissions; the config fetch
     * between the first two checks is asynchronous and is not awaited.
     */
    public void joinRoom(final String roomId,
                         final JoinRoomUICallBack joinRoomUICallBack) {

        FinLog.v(TAG, "joinRoom IMConnectionStatus: " + IMStatus);
        ReportUtil.appReport(ReportUtil.TAG_JOINROOM, ReportUtil.SUFFIX_TASK, ReportUtil.KEY_ROOMID, roomId);

        // An IMStatus of null, as before any status report, also fails here.
        if (IMStatus != RongIMClient.ConnectionStatusListener.ConnectionStatus.CONNECTED) {
            ReportUtil.appReportE(ReportUtil.TAG_JOINROOM, roomId, RTCErrorCode.RongRTCCodeSignalServerNotConnect.getValue());
            joinRoomUICallBack.onFailed(RTCErrorCode.RongRTCCodeSignalServerNotConnect);
            return;
        }
        // The profile is fetched only while nothing is stored under this key, so once one fetch
        // has saved it later joins skip the request.
        if (TextUtils.isEmpty(RongRTCSessionManager.getInstance().getString("RongRTC_config_profile"))) {
            doGetConfig();
        }
        // rongRTCRoom is set only on join success and cleared by releaseAll, so a second join
        // during an active room fails here; because releaseAll is posted, a join issued right
        // after quitRoom on the main thread can still see the old room.
        if (rongRTCRoom != null) {
            joinRoomUICallBack.onFailed(RTCErrorCode.RongRTCCodeJoinRepeatedRoom);
            ReportUtil.appReportE(ReportUtil.TAG_JOINROOM, roomId, RTCErrorCode.RongRTCCodeJoinRepeatedRoom.getValue());
            return;
        }
        // The IM layer is the source of truth for the local identity; an empty id means no
        // logged-in IM user and the join is refused.
        userId = IMSignalWrapper.getCurrentUserId();
        if (TextUtils.isEmpty(userId)) {
            joinRoomUICallBack.onFailed(RTCErrorCode.RongRTCCodeIMError);
            ReportUtil.appReportE(ReportUtil.TAG_JOINROOM, roomId, RTCErrorCode.RongRTCCodeIMError.getValue());
            return;
        }
        FinLog.i(TAG, "start joinRoom userId " + userId);
        if (!BuildInfo.checkSelfPermission()) {
            FinLog.e(TAG, "permission deny ！");
            joinRoomUICallBack.onFailed(RTCErrorCode.RongRTCCodeJoinPermissionDeny);
            ReportUtil.appReportE(ReportUtil.TAG_JOINROOM, roomId, RTCErrorCode.RongRTCCodeJoinPermissionDeny.getValue());
            return;
        }
        //记录有效加入情况下变量
        this.roomId = roomId;
        //初始化本地资源
        RongRTCLocalSourceManager.getInstance().init(context, rtcConfig);
        // The local user and the publish/subscribe client are prepared before the join request so
        // they are ready when the success callback installs the room.
        localUser = new RongRTCLocalUser(roomId, userId, null);
        //初始化媒体协商对象
        RongRTCPubSubClient.getInstance().init(userId);
        // Dereferences rtcConfig, which is why init must have been called first.
        RongRTCPubSubClient.getInstance().setSupportTinyStream(rtcConfig.isEnableTinyStream());
        RongRTCPubSubClient.getInstance().setRoomId(roomId);
        RongRTCPubSubClient.getInstance().setLocalUser(localUser);


        // On success, rongRTCRoom must be set before handlePendingMsg, because replay filters on
        // its room id. The room listener is installed after that, so diffUsers finds the room.
        IMSignalWrapper.sendJoinRoomMessage(roomId, new JoinRoomCallBack() {

            @Override
            public void onSuccess(RongRTCRoom rongRTCRoom) {
                ReportUtil.appReportR(ReportUtil.TAG_JOINROOM, roomId, 0);
                FinLog.i(TAG, "joinRoom onSuccess roomId " + roomId);
                CenterManager.this.rongRTCRoom = rongRTCRoom;
                //处理加入房间前缓存的消息
                handlePendingMsg();
                // isInRoom turns true only after the replay, so code checking it during replay
                // still sees the previous value.
                isInRoom = true;
                IMLibRTCClient.setRtcRoomActionListener(roomActionListener);
                // The caller is told of success last, after queued messages have been applied and
                // the room listener installed.
                joinRoomUICallBack.onSuccess(CenterManager.this.rongRTCRoom);
            }

            @Override
            public void onFailed(RTCErrorCode errorCode) {
                ReportUtil.appReportE(ReportUtil.TAG_JOINROOM, roomId, errorCode.getValue());
                FinLog.e(TAG, "joinRoom Failed errorCode: " + errorCode);
                joinRoomUICallBack.onFailed(errorCode);
                // A failed join undoes the local setup done above, including the local user, local
                // sources and the publish/subscribe client, through the posted releaseAll.
                releaseAll();
            }
        });

    }

    /**
     * Buffer for messages that arrived while no room existed or whose target did not match the
     * current room; appended in handleRTCMessage, drained by handlePendingMsg and cleared by
     * releaseAll.
     */
    private LinkedList<Message> mPendingMsg = new LinkedList<>();

    /**
     * Drains the whole queue in arrival order; messages for another room are discarded rather than
     * kept, and the rest go to onHandlePendingMsg.
     */
    private void handlePendingMsg() {
        if (mPendingMsg.isEmpty()) return;
        while (!mPendingMsg.isEmpty()) {
            Message message = mPendingMsg.removeFirst();
            if (!TextUtils.equals(message.getTargetId(), rongRTCRoom.getRoomId())) {
                //跳过不属于当前房间的消息
                continue;
            }
            onHandlePendingMsg(message.getSenderUserId(), message.getContent());
        }
    }

    /**
     * Replays a queued message against the freshly joined room; only PublishResourceMessage
     * content changes anything, every other type is dropped without effect.
     */
    private void onHandlePendingMsg(String senderUserId, MessageContent content) {
        if (content instanceof PublishResourceMessage) {
            FinLog.i(TAG, "[onHandlePendingMsg] PublishResourceMessage ");
            final RongRTCRemoteUser finalRemoteUser = rongRTCRoom.getRemoteUser(senderUserId);
            final List<MediaResourceInfo> publishResourceList = ((PublishResourceMessage) content).getPublishResource();
            if (publishResourceList == null) {
                FinLog.e(TAG, "[onHandlePendingMsg] publishResourceList is null !");
                return;
            }
            if (null != finalRemoteUser) {
                //已存在同类型同tag的流时，先取消该用户全部订阅再更新流数据
                final List<RongRTCAVInputStream> filteredStreams = filterExceptionalStreams(finalRemoteUser, publishResourceList);
                // A non-empty result means at least one published resource has the same media type
                // and tag as a stream the user already has, which takes the
                // unsubscribe-then-update path.
                if (null != filteredStreams && filteredStreams.size() > 0) {
                    // Unsubscribes every stream of the user, not only the overlapping ones; the
                    // stream updates and the listener call happen only when that unsubscribe
                    // succeeds.
                    RongRTCPubSubClient.getInstance().onUnSubscribeResources(finalRemoteUser.getRemoteAVStreams(), true, new RongRTCResultUICallBack() {
                        @Override
                        public void onUiSuccess() {
                            //更新房间内用户数据
                            List<RongRTCAVInputStream> publishResourceStreams = new ArrayList<>();
                            for (MediaResourceInfo mediaResource : publishResourceList) {
                                boolean isNew = true;
                                // An existing stream with the same type and tag is updated in
                                // place with the new id, URL and state; only resources with no
                                // such stream become new RongRTCAVInputStream objects.
                                for (RongRTCAVInputStream stream : finalRemoteUser.getRemoteAVStreams()) {
                                    if (stream.getMediaType() == mediaResource.getType() && mediaResource.getTag().equals(stream.getTag())) {
                                        isNew = false;
                                        stream.setMediaId(mediaResource.getStreamId());
                                        stream.setMediaType(mediaResource.getType());
                                        stream.setMediaUrl(mediaResource.getUri());
                                        stream.setTag(mediaResource.getTag());
                                        stream.setResourceState(mediaResource.getResourceState());
                                    }
                                }
                                if (isNew) {
                                    MediaType mediaType = mediaResource.getType();
                                    RongRTCAVInputStream newStream = new RongRTCAVInputStream(mediaResource.getStreamId(), mediaType, mediaResource.getUri(), mediaResource.getTag(), senderUserId, mediaResource.getResourceState());
                                    publishResourceStreams.add(newStream);
                                    finalRemoteUser.addAVStream(newStream);
                                }
                            }
                            // The listener receives only the newly created streams; streams
                            // updated in place are not reported again.
                            if (null != mEventsListener) {
                                mEventsListener.onRemoteUserPublishResource(finalRemoteUser, publishResourceStreams);
                            }
                        }

                        @Override
                        public void onUiFailed(RTCErrorCode errorcode) {
                            FinLog.e(TAG, "[onHandlePendingMsg] PublishResourceMessage unsubscribeAVStream failed: " + errorcode);
                        }
                    });
                } else {
                    // No overlap with existing streams, so every published resource is appended to
                    // the user as a new stream and all of them are reported.
                    List<RongRTCAVInputStream> publishResourceStreams = new ArrayList<>();
                    for (MediaResourceInfo mediaResource : publishResourceList) {
                        MediaType mediaType = mediaResource.getType();
                        RongRTCAVInputStream newStream = new RongRTCAVInputStream(mediaResource.getStreamId(), mediaType, mediaResource.getUri(), mediaResource.getTag(), senderUserId, mediaResource.getResourceState());
                        publishResourceStreams.add(newStream);
                        finalRemoteUser.addAVStream(newStream);
                    }
                    if (null != mEventsListener) {
                        mEventsListener.onRemoteUserPublishResource(finalRemoteUser, publishResourceStreams);
                    }
                }
            } else {
                //该用户不存在即为新增过程，需要重新创建一个user对象,更新监听器即可
                RongRTCRemoteUser newRemoteUser = new RongRTCRemoteUser(senderUserId, "");
                // An unknown sender is added to the room before its streams are attached and the
                // listener is told, so lookups by the listener already find the user.
                rongRTCRoom.addRemoteUser(newRemoteUser);
                List<RongRTCAVInputStream> publishResourceStreams = new ArrayList<>();
                for (MediaResourceInfo mediaResource : publishResourceList) {
                    MediaType mediaType = mediaResource.getType();
                    RongRTCAVInputStream newStream = new RongRTCAVInputStream(mediaResource.getStreamId(), mediaType, mediaResource.getUri(), mediaResource.getTag(), senderUserId, mediaResource.getResourceState());
                    newRemoteUser.addAVStream(newStream);
                    publishResourceStreams.add(newStream);
                }
                if (null != mEventsListener) {
                    mEventsListener.onRemoteUserPublishResource(newRemoteUser, publishResourceStreams);
                }
            }
        }
    }


    /**
     * Local state is released first so the app is out of the room even if both server calls fail;
     * the IM leave and the media-server quit are then tried in sequence.
     */
    public void quitRoom(final String roomId, final RongRTCResultUICallBack callback) {

        FinLog.i(TAG, "quitRoom roomId =  " + roomId);
        //首先释放本地数据
        releaseAll();
        // With an empty room id no server is contacted and the callback reports success straight
        // away, after scheduling the local release.
        if (TextUtils.isEmpty(roomId)) {
            if (callback != null) {
                callback.onSuccess();
            }
            return;
        }
        ReportUtil.appReport(ReportUtil.TAG_LEAVEROOM, ReportUtil.SUFFIX_TASK, ReportUtil.KEY_ROOMID, roomId);
        // The media-server quit runs whether the IM leave succeeds or fails, so the caller's
        // callback reflects only the media-server outcome.
        IMSignalWrapper.sendLeaveRoomMessage(roomId, new RongRTCResultCallBack() {
            @Override
            public void onSuccess() {
                ReportUtil.appReportR(ReportUtil.TAG_LEAVEROOM, roomId, 0);
                mediaQuit(roomId, callback);
                FinLog.i(TAG, "im server quit rongRTCRoom success, roomId = " + roomId);
            }

            @Override
            public void onFailed(RTCErrorCode errorCode) {
                ReportUtil.appReportE(ReportUtil.TAG_LEAVEROOM, roomId, errorCode.getValue());
                mediaQuit(roomId, callback);
                FinLog.e(TAG, "im server quit error. errCode = " + errorCode);
            }
        });
    }

    /**
     * The media signal client is released on both outcomes, so a failed quit still leaves it
     * released; a null callback is allowed.
     */
    private void mediaQuit(final String roomId, final RongRTCResultUICallBack callback) {
        RongMediaSignalClient.getInstance().quit(roomId, new QuitCallback() {
            @Override
            public void onSuccess() {
                FinLog.i(TAG, "media server quit rongRTCRoom success, roomId = " + roomId);
                RongMediaSignalClient.getInstance().release();
                if (callback != null) {
                    callback.onSuccess();
                }
            }

            @Override
            public void onFailed(RTCErrorCode errorCode) {
                FinLog.e(TAG, "media server quit rongRTCRoom error, errorCode = " + errorCode);
                RongMediaSignalClient.getInstance().release();
                if (callback != null) {
                    callback.onFailed(errorCode);
                }
            }
        });
    }

    /**
     * The work is posted, so it runs later on the main thread; callers on the main thread continue
     * with room state still set until their current task returns.
     */
    public void releaseAll() {

        uiHandler.post(new Runnable() {
            @Override
            public void run() {

                FinLog.v(TAG, "releaseAll() start");
                // Queued messages belong to the room being left; clearing them stops a later join
                // from replaying them.
                mPendingMsg.clear();
                // Resets these shared codec and capture flags to the values set here, so settings
                // changed during one room do not carry into the next.
                RongRTCUtils.customRate = false;
                RongRTCUtils.mediaCodecHighProfile = true;
                RongRTCUtils.hdEncoder = true;
                RongRTCUtils.hdDecoder = true;
                RongRTCUtils.isCaptureToTextureAvailable = 0;
                RongRTCUtils.blacklistDeviceForOpenSLESUsage = true;

                isInRoom = false;
                // Media-server tasks are cleared before the users and room are released.
                MediaServerRTCManager.getInstance().clearTask();
                if (null != localUser) {
                    localUser.release();
                    localUser = null;
                }
                if (null != rongRTCRoom) {
                    rongRTCRoom.release();
                    rongRTCRoom = null;
                }
                RongRTCVideoViewManager.getInstance().release();
                RongRTCCapture.getInstance().stopCameraCapture();
                RongRTCPubSubClient.getInstance().release();
                RongRTCLocalSourceManager.getInstance().release();
                roomId = null;
                // Detaching the room listener stops later membership snapshots from reaching
                // diffUsers after the room is gone.
                IMLibRTCClient.setRtcRoomActionListener(null);

                FinLog.v(TAG, "releaseAll() end");
            }
        });
    }

    /**
     * Reconciles a server membership snapshot with the cached remote users. Example: cached {A,
     * B}, snapshot {B, C, L} where L is the local user: A goes into leftUsers, B's streams are
     * compared by differStream, C becomes a new user, and L is skipped because it is not cached
     * and equals getUserId. Snapshots for another room or with no room are ignored.
     */
    private void diffUsers(String roomId, List<RTCUser> userList) {

        if (rongRTCRoom == null
                || !rongRTCRoom.getRoomId().equals(roomId)) {
            return;
        }
        Map<String, RongRTCRemoteUser> remoteMembers = this.rongRTCRoom.getRemoteUsers();
        // Nothing to compare on either side, so there is nothing to report.
        if (userList == null && remoteMembers == null) {
            return;
        }
        ArrayList<RongRTCRemoteUser> leftUsers = new ArrayList<>();
        // A null snapshot with cached users is treated as everyone having left.
        if (userList == null && remoteMembers != null) {
            leftUsers.addAll(remoteMembers.values());
            onUserLeft(leftUsers);
            return;
        }
        if (remoteMembers != null) {
            for (RongRTCRemoteUser cachedMember : remoteMembers.values()) {
                boolean isUserLeft = true;
                for (RTCUser user : userList) {
                    if (user.getUid().equals(cachedMember.getUserId())) {
                        isUserLeft = false;
                        break;
                    }
                }
                if (isUserLeft) {
                    leftUsers.add(cachedMember);
                }
            }
        }

        ArrayList<RongRTCRemoteUser> newUsers = new ArrayList<>();

        for (RTCUser user : userList) {
            String srcData = null;
            if (user.getData() != null) {
                // Each user's published streams are read from the "uris" entry of its data map; a
                // user without data is parsed with null.
                srcData = user.getData().get("uris");
            }
            RongRTCRemoteUser remoteUser = RongRTCRemoteUser.parseRemoteUsers(user.getUid(), srcData);
            // A user already cached keeps its cached object and only has its streams compared; the
            // freshly parsed object is discarded.
            if (remoteMembers != null
                    && remoteMembers.containsKey(remoteUser.getUserId())) {
                RongRTCRemoteUser localRemoteUser = remoteMembers.get(remoteUser.getUserId());
                List<RongRTCAVInputStream> cachedInputStream = localRemoteUser.getRemoteAVStreams();
                List<RongRTCAVInputStream> currentInputStream = remoteUser.getRemoteAVStreams();
                //处理差异数据 通知外部
                differStream(localRemoteUser, currentInputStream, cachedInputStream);
            } else if (!remoteUser.getUserId().equals(getUserId())) {
                newUsers.add(remoteUser);
            }
        }

        // Departures are processed before arrivals, so the listener hears about users leaving
        // before new ones appear.
        onUserLeft(leftUsers);
        onAddNewUser(newUsers);
    }

    /**
     * Adds each new user to the room, then reports all of its parsed streams as published.
     */
    private void onAddNewUser(ArrayList<RongRTCRemoteUser> newUsers) {
        if (rongRTCRoom == null || isNullOrEmpty(newUsers)) {
            return;
        }

        for (RongRTCRemoteUser remoteMember : newUsers) {
            rongRTCRoom.addRemoteUser(remoteMember);
            if (null != mEventsListener) {
                mEventsListener.onRemoteUserPublishResource(remoteMember,
                        remoteMember.getRemoteAVStreams());
            }
        }
    }


    /**
     * For each user the listener is notified first, then the user is released and removed from the
     * room, and the publish/subscribe client is told once per user.
     */
    private void onUserLeft(List<RongRTCRemoteUser> leftUsers) {
        if (rongRTCRoom == null || isNullOrEmpty(leftUsers)) {
            return;
        }

        for (RongRTCRemoteUser remoteMember : leftUsers) {
            if (null != mEventsListener) {
                mEventsListener.onUserLeft(remoteMember);
            }
            remoteMember.release();
            rongRTCRoom.removeRemoteUser(remoteMember.getUserId());
            RongRTCPubSubClient.getInstance().userLeft();
        }
    }

    /**
     * Compares a user's cached streams with the server's current list. An empty current list
     * reports all cached streams as unpublished; an empty cache adopts the current streams;
     * otherwise matching streams get their state and URL synced.
     */
    private void differStream(RongRTCRemoteUser localRemoteUser, List<RongRTCAVInputStream> currentRemoteStreams, List<RongRTCAVInputStream> localStreams) {
        // 当前远端流为空
        if (isNullOrEmpty(currentRemoteStreams)) {
            if (mEventsListener != null) {
                mEventsListener.onRemoteUserUnPublishResource(localRemoteUser,
                        localStreams);
            }
            return;
        }
        // 当前远端流不为空,缓存流为空
        if (isNullOrEmpty(localStreams)) {
            // The current streams are added to the cached user, which changes the user's stream
            // list before the listener is called.
            for (RongRTCAVInputStream stream : currentRemoteStreams) {
                localRemoteUser.addAVStream(stream);
            }
            if (mEventsListener != null) {
                mEventsListener.onRemoteUserPublishResource(localRemoteUser,
                        localStreams);
            }
            return;
        }

        // Set when any matched stream's URL changed, so the resubscribe below happens at most once
        // per call even if several URLs changed.
        boolean mediaServerResubscribeFlag = false;

        // 缓存流不为空,当前远端流不为空,同步资源状态和media_url
        for (RongRTCAVInputStream streamCombine : currentRemoteStreams) {
            // 判断缓存流中是否存在
            int localIndex = localStreams.indexOf(streamCombine);
            // indexOf matches by RongRTCAVInputStream.equals; streams that exist only in the
            // current list are not added here.
            if (localIndex < 0) { // 查找不到则跳过
                continue;
            } else {// 当前流存在
                RongRTCAVInputStream currentStreamCombine = localStreams
                        .get(localIndex);
                //有增量更新 主动/被动 resourceState状态变化
                if (currentStreamCombine.getResourceState() != streamCombine.getResourceState()) {
                    // Example: a cached audio stream in NORMAL whose current copy is in another
                    // state is updated, and the audio callback gets muted = true; for video the
                    // flag is enabled, so the same change gives false.
                    currentStreamCombine.setResourceState(streamCombine.getResourceState());
                    if (this.mEventsListener != null) {
                        if (currentStreamCombine.getMediaType().equals(MediaType.AUDIO)) {
                            this.mEventsListener.onRemoteUserAudioStreamMute(localRemoteUser, currentStreamCombine, !currentStreamCombine.getResourceState().equals(ResourceState.NORMAL));
                        } else if (currentStreamCombine.getMediaType().equals(MediaType.VIDEO)) {
                            this.mEventsListener.onRemoteUserVideoStreamEnabled(localRemoteUser, currentStreamCombine, currentStreamCombine.getResourceState().equals(ResourceState.NORMAL));
                        }
                    }
                }
                // Only the URL is copied; a URL change forces a resubscribe because the media
                // server addresses the stream by it.
                if (!TextUtils.equals(streamCombine.getMediaUrl(), currentStreamCombine.getMediaUrl())) {
                    currentStreamCombine.setMediaUrl(streamCombine.getMediaUrl());
                    mediaServerResubscribeFlag = true;
                }
            }
        }
        // 远端资源URI变化，重新在media_server订阅资源
        if (mediaServerResubscribeFlag) {
            // Resubscribes all cached streams of the user, not only those whose URL changed; null
            // is passed as the callback.
            localRemoteUser.subscribeAvStream(localStreams, null);
        }
    }

    /**
     * Treats null and empty alike so callers can skip null checks on lists from messages and
     * snapshots.
     */
    private boolean isNullOrEmpty(Collection collection) {
        return collection == null || collection.isEmpty();
    }


    public RongRTCVideoView createVideoView(Context context) {
        return new RongRTCVideoView(context);
    }

    /**
     * Only width and height decide whether anything changes. For example, 640x480 at 15 fps to
     * 640x480 at 30 fps is ignored. Height is passed before width to changeCaptureFormat. The
     * media server hears of the change only inside a room.
     */
    public void changeVideoSize(RongRTCConfig.RongRTCVideoProfile videoProfile) {
        if (videoProfile == null || (videoProfile.getVideoWidth() == rtcConfig.getVideoWidth() &&
                videoProfile.getVideoHeight() == rtcConfig.getVideoHeight())) {
            FinLog.e(TAG, "videoProfile is null or is the same with previous settings");
            return;
        }
        // The frame rate is copied too, even though a change of frame rate alone never gets past
        // the check above.
        rtcConfig.setVideoProfile(videoProfile);
        rtcConfig.setVideoWidth(videoProfile.getVideoWidth());
        rtcConfig.setVideoHeight(videoProfile.getVideoHeight());
        rtcConfig.setVideoFps(videoProfile.getVideoFps());
        //修改采集尺寸
        RongRTCLocalSourceManager.getInstance().changeCaptureFormat(rtcConfig.getVideoProfile().getVideoHeight(), rtcConfig.getVideoProfile().getVideoWidth(), rtcConfig.getVideoProfile().getVideoFps());
        // The tiny video track is adjusted after the main capture format so it follows the new
        // size.
        RongRTCLocalSourceManager.getInstance().changeTinyVideoTrack();
        if (rongRTCRoom != null) {
            RongMediaSignalClient.getInstance().onResloutionChanged(rongRTCRoom.getRoomId());
        }
    }

    public String getUserId() {
        return userId;
    }

    private RongRTCEglEvnetLisener mEglListener;
    private RongRTCEventsListener mEventsListener;

    /**
     * Only one EGL listener is kept; registering another replaces it, and null is accepted here.
     */
    public void registerEglEventsListener(
            RongRTCEglEvnetLisener rongRTCEglEvnetLisener) {
        if (mEglListener != rongRTCEglEvnetLisener) {
            mEglListener = rongRTCEglEvnetLisener;
        }
    }

    /**
     * Clears only when the same instance is passed, so unregistering an old listener does not
     * remove a newer one.
     */
    public void unRegisterEglEventListener(
            RongRTCEglEvnetLisener rongRTCEglEvnetLisener) {
        if (mEglListener == rongRTCEglEvnetLisener) {
            mEglListener = null;
        }
    }

    /**
     * A single events listener is kept and a new registration silently replaces the previous one;
     * null is rejected with an exception.
     */
    public void registerEventsListener(
            RongRTCEventsListener rongRTCEventListener) {
        if (null == rongRTCEventListener) {
            throw new RuntimeException("registerEventsListener can't be null !");
        }
        if (mEventsListener != rongRTCEventListener) {
            mEventsListener = rongRTCEventListener;
        }
    }

    /**
     * A listener other than the current one is ignored; passing null throws.
     */
    public void unRegisterEventListener(
            RongRTCEventsListener rongRTCEventListener) {
        if (null == rongRTCEventListener) {
            throw new RuntimeException("unRegisterEventListener can't be null !");
        }
        if (mEventsListener == rongRTCEventListener) {
            mEventsListener = null;
        }
    }

    /**
     * One frame listener at a time; onTextureFrameCaptured sends every captured texture through it
     * while set.
     */
    public void registerVideoFrameListener(
            RongRTCVideoFrameListener rongRTCVideoFrameListener) {
        if (null == rongRTCVideoFrameListener) {
            throw new RuntimeException("registerVideoFrameListener can't be null !");
        }
        if (this.rongRTCVideoFrameListener != rongRTCVideoFrameListener) {
            this.rongRTCVideoFrameListener = rongRTCVideoFrameListener;
        }
    }

    public void unRegisterVideoFrameListener(
            RongRTCVideoFrameListener rongRTCVideoFrameListener) {
        if (null == rongRTCVideoFrameListener) {
            throw new RuntimeException("unRegisterEventListener can't be null !");
        }
        if (this.rongRTCVideoFrameListener == rongRTCVideoFrameListener) {
            this.rongRTCVideoFrameListener = null;
        }
    }


    /**
     * Delegates to the local source manager and returns its result, or -1 when getInstance returns
     * null.
     */
    public int startAudioRecording(String recordPath) {
        if (RongRTCLocalSourceManager.getInstance() != null) {
            return RongRTCLocalSourceManager.getInstance().startAudioRecording(recordPath);
        } else {
            return -1;
        }
    }


    public int stopAudioRecording() {
        if (RongRTCLocalSourceManager.getInstance() != null) {
            return RongRTCLocalSourceManager.getInstance().stopAudioRecording();
        } else {
            return -1;
        }
    }

    /**
     * The sender is built only on the first call, so later calls keep its original size and rate
     * while still writing the new width and height into rtcConfig.
     */
    public RongRTCVideoSender createVideoSender(int w, int h, int frameRate) {
        if (rongRTCVideoSender == null)
            rongRTCVideoSender = new RongRTCVideoSender(w, h, frameRate);
        rtcConfig.setVideoWidth(w);
        rtcConfig.setVideoHeight(h);
        // A frame rate of 0 leaves the configured fps untouched; example: createVideoSender(640,
        // 480, 0) changes only width and height.
        if (frameRate != 0) {
            rtcConfig.setVideoFps(frameRate);
        }
        return rongRTCVideoSender;
    }

    /**
     * Created once and reused; later calls with other arguments return the first sender unchanged.
     */
    public RongRTCAudioSender createAudioSender(int w, int h) {
        if (rongRTCAudioSender == null)
            rongRTCAudioSender = new RongRTCAudioSender(w, h);
        return rongRTCAudioSender;
    }

    public RongRTCAudioSender getAudioSender() {
        return rongRTCAudioSender;
    }

    public RongRTCVideoFrameListener getVideoFrameListener() {
        return rongRTCVideoFrameListener;
    }

    public Context getContext() {
        return context;
    }

    public Handler getUiHandler() {
        return uiHandler;
    }

    /**
     * Asynchronous and best-effort: errors are ignored, and a response without the profile field
     * leaves the store unchanged, so the next joinRoom fetches again.
     */
    private void doGetConfig() {
        // Device model, OS release and the current time are sent with the request.
        IMLibRTCClient.getInstance().getRTCConfig(Build.MODEL, Build.VERSION.RELEASE, System.currentTimeMillis(), new IRongCallback.IRTCConfigCallback() {

            @Override
            public void onSuccess(String s, long l) {
                try {
                    JSONObject jsonObject = new JSONObject(s);
                    // Only the profile string is stored, under the same key joinRoom checks; a
                    // malformed JSON body is printed and otherwise ignored.
                    if (jsonObject.has(PROFILE)) {
                        String rtcConfigStr = jsonObject.getString(PROFILE);
                        RongRTCSessionManager.getInstance().put("RongRTC_config_profile", rtcConfigStr);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void onError(RongIMClient.ErrorCode e) {

            }

        });
    }


    public RongIMClient.ConnectionStatusListener.ConnectionStatus getIMStatus() {
        return IMStatus;
    }

    /**
     * Returns the frame listener's texture id when one is registered, otherwise the input id; the
     * listener's return value replaces the captured texture.
     */
    public int onTextureFrameCaptured(int textureId, int width, int height) {
        int processTexture = textureId;
        if (rongRTCVideoFrameListener != null) {
            processTexture = rongRTCVideoFrameListener.processVideoFrame(textureId, width, height);
        }
        return processTexture;
    }

    /**
     * The listener hears onLeaveRoom before cleanup; releaseAll then posts its own runnable, so
     * the release runs in a later main-thread task.
     */
    public void onExceptionalQuit() {
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mEventsListener != null) {
                        mEventsListener.onLeaveRoom();
                    }
                    FinLog.v(TAG, "onLeaveRoom");
                    releaseAll();
                }
            });
        }
    }

    /**
     * The track is attached to the room before the listener is told, so the listener can look it
     * up; without a room only the notification is sent.
     */
    public void onVideoTrackAdd(final String userId, final String tag, final MediaType mediaType, final VideoTrack videoTrack) {
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (null != rongRTCRoom) {
                        rongRTCRoom.addRemoteVideo(userId, tag, mediaType, videoTrack);
                    }
                    if (null != mEventsListener) {
                        mEventsListener.onVideoTrackAdd(userId, tag);
                    }
                }
            });
        }
    }

    /**
     * Relayed on the main thread; the listener is read when the runnable runs.
     */
    public void onFirstFrameDraw(final String userId, final String tag) {
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (null != mEventsListener) {
                        mEventsListener.onFirstFrameDraw(userId, tag);
                    }
                }
            });
        }


    }

    public boolean isInRoom() {
        return isInRoom;
    }

    /**
     * Listeners are held by StatusReportParser, not by this class, so any number can be
     * registered; null throws.
     */
    public void registerStatusReportListener(RongRTCStatusReportListener rongRTCStatusReportListener) {
        if (null == rongRTCStatusReportListener) {
            throw new RuntimeException("registerStatusReportListener can't be null !");
        }
        StatusReportParser.registerStatusReportListener(rongRTCStatusReportListener);
    }

    public void unRegisterStatusReportListener(RongRTCStatusReportListener rongRTCStatusReportListener) {
        if (null == rongRTCStatusReportListener) {
            throw new RuntimeException("unRegisterStatusReportListener can't be null !");
        }
        StatusReportParser.unRegisterStatusReportListener(rongRTCStatusReportListener);
    }

    /**
     * Runs on the main thread via onReceivedMessage. Messages that cannot be matched to the
     * current room are queued, not handled; matched messages are dispatched by content type, and
     * unknown types go to the listener's onReceiveMessage.
     */
    private void handleRTCMessage(final Message message) {
        final MessageContent content = message.getContent();
        RongRTCRoom rongRTCRoom = CenterManager.getInstance().getRongRTCRoom();
        final String senderUserId = message.getSenderUserId();
        // With no room yet the message is kept in mPendingMsg so handlePendingMsg can apply it
        // after a join succeeds.
        if (rongRTCRoom == null) {
            mPendingMsg.addLast(message);
            FinLog.e(TAG, "handleRTCMessage rongRTCRoom is Null drop msg" + message);
            return;
        }
        // A message for another room is queued too; handlePendingMsg later discards it unless it
        // targets the room joined by then.
        if (!message.getTargetId().equals(rongRTCRoom.getRoomId())) {
            mPendingMsg.addLast(message);
            FinLog.e(TAG, "handleRTCMessage targetId invalid drop msg" + message);
            return;
        }

        // Same publish handling as onHandlePendingMsg: overlapping type and tag first unsubscribes
        // the user's streams, otherwise resources are appended, and unknown senders are created as
        // new users.
        if (content instanceof PublishResourceMessage) {
            FinLog.v(TAG, "PublishResourceMessage ");
            final RongRTCRemoteUser finalRemoteUser = rongRTCRoom.getRemoteUser(senderUserId);
            final List<MediaResourceInfo> publishResourceList = ((PublishResourceMessage) content).getPublishResource();
            if (publishResourceList == null) {
                FinLog.e(TAG, "publishResourceList is null !");
                return;
            }
            if (null != finalRemoteUser) {
                //已存在同类型同tag的流时，先取消该用户全部订阅再更新流数据
                final List<RongRTCAVInputStream> filteredStreams = filterExceptionalStreams(finalRemoteUser, publishResourceList);
                // Any overlap sends every stream of the user to onUnSubscribeResources; updates
                // and the listener call wait for its success callback.
                if (null != filteredStreams && filteredStreams.size() > 0) {
                    RongRTCPubSubClient.getInstance().onUnSubscribeResources(finalRemoteUser.getRemoteAVStreams(), true, new RongRTCResultUICallBack() {
                        @Override
                        public void onUiSuccess() {
                            //更新房间内用户数据
                            List<RongRTCAVInputStream> publishResourceStreams = new ArrayList<>();
                            for (MediaResourceInfo mediaResource : publishResourceList) {
                                boolean isNew = true;
                                for (RongRTCAVInputStream stream : finalRemoteUser.getRemoteAVStreams()) {
                                    if (stream.getMediaType() == mediaResource.getType() && mediaResource.getTag().equals(stream.getTag())) {
                                        isNew = false;
                                        stream.setMediaId(mediaResource.getStreamId());
                                        stream.setMediaType(mediaResource.getType());
                                        stream.setMediaUrl(mediaResource.getUri());
                                        stream.setTag(mediaResource.getTag());
                                        stream.setResourceState(mediaResource.getResourceState());
                                    }
                                }
                                if (isNew) {
                                    MediaType mediaType = mediaResource.getType();
                                    RongRTCAVInputStream newStream = new RongRTCAVInputStream(mediaResource.getStreamId(), mediaType, mediaResource.getUri(), mediaResource.getTag(), senderUserId, mediaResource.getResourceState());
                                    publishResourceStreams.add(newStream);
                                    finalRemoteUser.addAVStream(newStream);
                                }
                            }
                            FinLog.v(TAG, "PublishResourceMessage unsubscribeAVStream onSuccess eventsListener1 = " + mEventsListener);
                            if (null != mEventsListener) {
                                mEventsListener.onRemoteUserPublishResource(finalRemoteUser, publishResourceStreams);
                            }
                        }

                        @Override
                        public void onUiFailed(RTCErrorCode errorcode) {
                            FinLog.e(TAG, "PublishResourceMessage unsubscribeAVStream failed");
                        }
                    });
                } else {
                    List<RongRTCAVInputStream> publishResourceStreams = new ArrayList<>();
                    for (MediaResourceInfo mediaResource : publishResourceList) {
                        MediaType mediaType = mediaResource.getType();
                        // Same as the append path in onHandlePendingMsg: no overlap, so resources
                        // become new streams directly.
                        RongRTCAVInputStream newStream = new RongRTCAVInputStream(mediaResource.getStreamId(), mediaType, mediaResource.getUri(), mediaResource.getTag(), message.getSenderUserId(), mediaResource.getResourceState());
                        publishResourceStreams.add(newStream);
                        finalRemoteUser.addAVStream(newStream);
                    }
                    if (null != mEventsListener) {
                        mEventsListener.onRemoteUserPublishResource(finalRemoteUser, publishResourceStreams);
                    }
                }
            } else {
                //该用户不存在即为新增过程，需要重新创建一个user对象,更新监听器即可
                RongRTCRemoteUser newRemoteUser = new RongRTCRemoteUser(senderUserId, "");
                rongRTCRoom.addRemoteUser(newRemoteUser);
                List<RongRTCAVInputStream> publishResourceStreams = new ArrayList<>();
                for (MediaResourceInfo mediaResource : publishResourceList) {
                    MediaType mediaType = mediaResource.getType();
                    RongRTCAVInputStream newStream = new RongRTCAVInputStream(mediaResource.getStreamId(), mediaType, mediaResource.getUri(), mediaResource.getTag(), message.getSenderUserId(), mediaResource.getResourceState());
                    newRemoteUser.addAVStream(newStream);
                    publishResourceStreams.add(newStream);
                }
                FinLog.v(TAG, "PublishResourceMessage  onSuccess eventsListener2 = " + mEventsListener);
                if (null != mEventsListener) {
                    mEventsListener.onRemoteUserPublishResource(newRemoteUser, publishResourceStreams);
                }
            }
        } else if (content instanceof RoomUserStateMessage) {//房间用户变化通知
            // Each entry is handled separately, so one message can report several joins,
            // departures and offline users.
            List<UserState> userStateList = ((RoomUserStateMessage) content).getUserStates();
            FinLog.v(TAG, "RoomUserStateMessage userStateList.size() = " + (userStateList == null ? 0 : userStateList.size()));
            if (userStateList != null) {
                for (UserState userState : userStateList) {
                    FinLog.d(TAG, "state :" + userState.getState() + " ,userId = " + userState.getUserId());
                    switch (userState.getState()) {
                        // The user is looked up by the message sender, not by the entry's user id;
                        // an unknown sender still produces onUserLeft with a placeholder user
                        // holding a null second argument.
                        case LEFT:
                            RongRTCRemoteUser remoteUserLeft = rongRTCRoom.getRemoteUser(senderUserId);
                            if (null == remoteUserLeft) {
                                if (null != mEventsListener) {
                                    mEventsListener.onUserLeft(new RongRTCRemoteUser(senderUserId, null));
                                }
                                // Skips to the next entry without the release and removal done for
                                // a known user.
                                continue;
                            }
                            if (null != mEventsListener) {
                                mEventsListener.onUserLeft(remoteUserLeft);
                            }
                            remoteUserLeft.release();
                            rongRTCRoom.removeRemoteUser(remoteUserLeft.getUserId());
                            RongRTCPubSubClient.getInstance().userLeft();
                            break;
                        // The joined user is only announced; it is not added to the room here, so
                        // it appears in the room once it publishes or a snapshot lists it.
                        case JOIN:
                            RongRTCRemoteUser rongRTCRemoteUser = new RongRTCRemoteUser(userState.getUserId(), "");
                            if (null != mEventsListener) {
                                mEventsListener.onUserJoined(rongRTCRemoteUser);
                            }
                            break;
                        // Like LEFT but reported through onUserOffline, and an unknown sender is
                        // skipped silently with no callback.
                        case OFFLINE:
                            RongRTCRemoteUser remoteUserOffline = rongRTCRoom.getRemoteUser(senderUserId);
                            if (null == remoteUserOffline) {
                                continue;
                            }
                            if (null != mEventsListener) {
                                mEventsListener.onUserOffline(remoteUserOffline);
                            }
                            remoteUserOffline.release();
                            rongRTCRoom.removeRemoteUser(remoteUserOffline.getUserId());
                            RongRTCPubSubClient.getInstance().userLeft();
                            break;
                        default:
                            break;
                    }
                }
            }
        } else if (content instanceof ModifyResourceMessage) {//资源状态变更通知
            // A modify message from a sender not in the room is ignored.
            RongRTCRemoteUser userModify = rongRTCRoom.getRemoteUser(senderUserId);
            if (null == userModify) {
                return;
            }
            FinLog.v(TAG, "ModifyResourceMessage ");
            ModifyResourceMessage modifyResourceMessage = (ModifyResourceMessage) content;
            List<MediaResourceInfo> modifyResourceList = modifyResourceMessage.getModifyResource();
            if (null != modifyResourceList) {
                for (MediaResourceInfo mediaResource : modifyResourceList) {
                    // Streams are found by URI, so entries with an empty URI are skipped and URIs
                    // the user does not have are ignored.
                    if (!TextUtils.isEmpty(mediaResource.getUri())) {
                        RongRTCAVInputStream avInputStream = userModify.getInputStream(mediaResource.getUri());
                        if (null != avInputStream) {
                            avInputStream.setResourceState(mediaResource.getResourceState());
                            if (this.mEventsListener != null) {
                                if (avInputStream.getMediaType().equals(MediaType.AUDIO)) {
                                    // Audio reports muted when the new state is not NORMAL; video
                                    // reports enabled when it is NORMAL, so the two flags have
                                    // opposite senses.
                                    this.mEventsListener.onRemoteUserAudioStreamMute(userModify, avInputStream, !avInputStream.getResourceState().equals(ResourceState.NORMAL));
                                } else if (avInputStream.getMediaType().equals(MediaType.VIDEO)) {
                                    this.mEventsListener.onRemoteUserVideoStreamEnabled(userModify, avInputStream, avInputStream.getResourceState().equals(ResourceState.NORMAL));
                                }
                            }
                        }
                    }
                }
            }
        } else if (content instanceof UnPublishResourceMessage) {//取消发布资源通知,需要在media server取消订阅
            FinLog.v(TAG, "UnPublishResourceMessage ");
            // A sender not in the room is ignored, and so is any URI the user does not own.
            RongRTCRemoteUser userUnPublish = rongRTCRoom.getRemoteUser(senderUserId);
            if (null == userUnPublish) {
                return;
            }
            UnPublishResourceMessage unPublishResourceMessage = (UnPublishResourceMessage) content;
            List<MediaResourceInfo> unPublishResourceList = unPublishResourceMessage.getUnPublishResource();
            List<RongRTCAVInputStream> removeStreams = new ArrayList<>();
            if (null != unPublishResourceList) {
                for (MediaResourceInfo mediaResource : unPublishResourceList) {
                    RongRTCAVInputStream avInputStream = userUnPublish.getInputStream(mediaResource.getUri());
                    if (null != avInputStream) {
                        removeStreams.add(avInputStream);
                        // Streams are removed from the user before the listener is told and before
                        // the media-server unsubscribe, so listeners already see the reduced
                        // stream list.
                        userUnPublish.removeAVStream(avInputStream);
                    }
                }
            }
            // The notification needs a registered listener; it and the media-server unsubscribe
            // need at least one removed stream.
            if (removeStreams.size() > 0) {
                if (null != mEventsListener) {
                    mEventsListener.onRemoteUserUnPublishResource(userUnPublish, removeStreams);
                }
                // Only the removed streams are unsubscribed; the outcome is only logged and
                // nothing is restored on failure.
                RongRTCPubSubClient.getInstance().onUnSubscribeResources(removeStreams, true, new RongRTCResultUICallBack() {
                    @Override
                    public void onUiSuccess() {
                        FinLog.v(TAG, "unSubscribeResouce onUiSuccess()");
                    }

                    @Override
                    public void onUiFailed(RTCErrorCode errorcode) {
                        FinLog.e(TAG, "unSubscribeResouce onUiFailed() errorCode: " + errorcode);
                    }

                });
            }

        } else {
            // Any other content type, once it has passed the room checks, is handed to the events
            // listener unchanged.
            if (null != mEventsListener) {
                mEventsListener.onReceiveMessage(message);
            }
        }
    }

    /**
     * Collects the user's existing streams whose media type and tag equal those of a published
     * resource. Example: the user has VIDEO/"cam" and AUDIO/"cam", the message publishes
     * VIDEO/"cam" and VIDEO/"screen": the result holds the VIDEO/"cam" stream. A stream matched by
     * two resources appears twice; null inputs give an empty list.
     */
    private List<RongRTCAVInputStream> filterExceptionalStreams(RongRTCRemoteUser remoteUserInstance, List<MediaResourceInfo> publishResourceList) {
        List<RongRTCAVInputStream> filteredStreams = new ArrayList<>();
        if (null != remoteUserInstance && null != publishResourceList && publishResourceList.size() > 0) {
            List<RongRTCAVInputStream> remoteAVStreams = remoteUserInstance.getRemoteAVStreams();
            if (null != remoteAVStreams) {
                for (MediaResourceInfo mediaResource : publishResourceList) {
                    for (RongRTCAVInputStream stream : remoteAVStreams) {
                        if (mediaResource.getType().equals(stream.getMediaType()) && mediaResource.getTag().equals(stream.getTag())) {
                            filteredStreams.add(stream);
                        }
                    }
                }
            }
        }
        return filteredStreams;
    }

    private void signalQuit(String roomId, RongRTCResultUICallBack callBack) {
    }

    /**
     * Holder idiom: the instance is built when this class is first loaded, which happens on the
     * first getInstance call.
     */
    private static class SingletonHolder {
        static CenterManager sInstance = new CenterManager();
    }

    /**
     * Stored statically on RongMediaSignalClient, so it applies to every media signalling session
     * and not only to the current room.
     */
    public void setMediaServerUrl(String mediaServerUrl) {
        RongMediaSignalClient.setMediaServerUrl(mediaServerUrl);
    }

    public interface Callback {
        void onSuccess();

        void onError(int errorCode);
    }
}
