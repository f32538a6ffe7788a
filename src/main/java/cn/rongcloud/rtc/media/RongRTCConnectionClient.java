/*
 * Wraps one peer connection for a single user ID and drives its offer/answer exchange with the
 * media signalling server. An offer is created and applied locally, then sent through the signal
 * client. The returned answer is rewritten by preferCodec before it is set as the remote
 * description, after which the caller's callback receives the published media list. Connection
 * callbacks reach the events listener through PCObserver, tagged with userID, and remote streams
 * fill a track-ID-to-label map that a once-a-second stats loop hands to the report parser on its
 * own handler thread. Methods that touch the connection lock on the client instance, and close
 * disposes the connection, stops stats polling and notifies the listener once.
 */
package cn.rongcloud.rtc.media;

import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;
import android.util.Log;

import cn.rongcloud.rtc.CenterManager;
import cn.rongcloud.rtc.RTCErrorCode;
import cn.rongcloud.rtc.RongRTCConfig;
import cn.rongcloud.rtc.core.DataChannel;
import cn.rongcloud.rtc.core.IceCandidate;
import cn.rongcloud.rtc.core.Logging;
import cn.rongcloud.rtc.core.MediaConstraints;
import cn.rongcloud.rtc.core.MediaStream;
import cn.rongcloud.rtc.core.RongRTCConnection;
import cn.rongcloud.rtc.core.RongRTCConnectionFactory;
import cn.rongcloud.rtc.core.RtpReceiver;
import cn.rongcloud.rtc.core.SessionDescription;
import cn.rongcloud.rtc.core.StatsObserver;
import cn.rongcloud.rtc.core.StatsReport;
import cn.rongcloud.rtc.core.VideoRenderer;
import cn.rongcloud.rtc.core.VideoTrack;
import cn.rongcloud.rtc.engine.connection.RongRTCConnectionEvents;
import cn.rongcloud.rtc.engine.report.StatusReportParser;
import cn.rongcloud.rtc.proxy.message.messagebeans.MediaResourceInfo;
import cn.rongcloud.rtc.room.RongRTCRoom;
import cn.rongcloud.rtc.stream.MediaType;
import cn.rongcloud.rtc.stream.local.RongRTCLocalSourceManager;
import cn.rongcloud.rtc.utils.FinLog;
import cn.rongcloud.rtc.utils.ReportUtil;
import cn.rongcloud.rtc.utils.RongRTCUtils;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RongRTCConnectionClient {
    private static final String TAG = "RongRTCConnectionClient";
    /**
     * Passed with every events callback, including the closed notification, so the listener can
     * tell connections apart.
     */
    public String userID;
    public long streamtype;
    /**
     * Despite its name, keys are remote audio or video track IDs and values are the label of the
     * stream that carried them. It is filled in onAddStream, pruned per stream in onRemoveStream,
     * emptied by close, and handed to the stats parser with every report.
     */
    public HashMap<String, String> userIdTrackIdMap = new HashMap<String, String>();
    private static final String DTLS_SRTP_KEY_AGREEMENT_CONSTRAINT = "DtlsSrtpKeyAgreement";
    /**
     * The single observer passed at creation, so every connection callback for this client arrives
     * through it.
     */
    private final PCObserver pcObserver = new PCObserver();
    private RongRTCConnectionFactory factory;
    private RongRTCConnection mRongRTCConnection;
    private OfferStatus offerStatus = OfferStatus.DONE;
    private boolean isInitiator;
    /**
     * When true, creation, offers, remote descriptions, stats polling and onAddStream all decline
     * to act, and reportError stops forwarding.
     */
    private boolean isError;

    /**
     * Cleared by closeInternal right after the closed notification.
     */
    private RongRTCConnectionEvents events;
    private LinkedList<IceCandidate> queuedRemoteCandidates;
    SessionDescription localSdp;
    /**
     * Taken from the local source manager at construction; supplies the codec and the min and max
     * bitrates used when the remote SDP is rewritten.
     */
    private RongRTCConfig rongRTCConfig;
    private String VIDEO_TYPE_SCREEN = "_screen";
    /**
     * True only while closeInternal runs under the instance lock. Because the lock is reentrant,
     * code called back on the same thread during the close notification sees it and refuses new
     * offers, remote descriptions and renderers.
     */
    private boolean isClosing = false;
    /**
     * Factory and config come from the shared local source manager, so that manager must already
     * hold a factory; otherwise no connection is built and later calls such as createOffer and
     * addStream fail.
     */
    public RongRTCConnectionClient(String userId, RongRTCConnectionEvents events) {
        this.userID = userId;
        this.events = events;
        this.factory = RongRTCLocalSourceManager.getInstance().getFactory();
        this.rongRTCConfig = RongRTCLocalSourceManager.getInstance().getRongRTCConfig();
        this.createRongRTCConnectionInternal();
    }

    private void createRongRTCConnectionInternal() {
        if (factory == null || isError) {
            FinLog.e(TAG, "RongRTCConnectionFactory is not created");
            return;
        }
        FinLog.d(TAG, "Create RongRTC connection.");
        // Each created connection gets a fresh candidate queue.
        this.queuedRemoteCandidates = new LinkedList<>();

        // DTLS-SRTP key agreement is requested as an optional constraint on the connection itself,
        // separate from the per-offer constraints built in getSdpMediaConstraints.
        MediaConstraints sdpMediaConstraints = new MediaConstraints();
        MediaConstraints.KeyValuePair dtlsSrtpConstraint = new MediaConstraints.KeyValuePair(
                DTLS_SRTP_KEY_AGREEMENT_CONSTRAINT, String.valueOf(true));
        sdpMediaConstraints.optional.add(dtlsSrtpConstraint);
        FinLog.d(TAG, "DTLS_SRTP_KEY_AGREEMENT_CONSTRAINT= " + String.valueOf(true));

        // Left empty, so no STUN or TURN server is configured by this code.
        ArrayList<RongRTCConnection.IceServer> iceServers = new ArrayList<>();

        RongRTCConnection.RTCConfiguration rtcConfig = new RongRTCConnection.RTCConfiguration(iceServers);
        // TCP candidates are allowed, all media share one bundled transport with RTCP muxed onto
        // it, gathering continues after the first pass, and the certificate uses ECDSA keys.
        rtcConfig.tcpCandidatePolicy = RongRTCConnection.TcpCandidatePolicy.ENABLED;
        rtcConfig.bundlePolicy = RongRTCConnection.BundlePolicy.MAXBUNDLE;
        rtcConfig.rtcpMuxPolicy = RongRTCConnection.RtcpMuxPolicy.REQUIRE;
        rtcConfig.continualGatheringPolicy = RongRTCConnection.ContinualGatheringPolicy.GATHER_CONTINUALLY;
        rtcConfig.keyType = RongRTCConnection.KeyType.ECDSA;

        rtcConfig.externalEncryptType = RongRTCConnection.ExternalEncryptType.ExternalEncryptNone;
        // Created under the instance lock so the synchronized methods see either no connection or
        // a fully created one.
        synchronized (this) {
            mRongRTCConnection = this.factory.createRongRTCConnection(rtcConfig, sdpMediaConstraints, pcObserver);
            FinLog.d(TAG, "RongRTC connection created." + mRongRTCConnection);
        }
        // A new connection starts as non-initiator; createOffer sets this to true.
        this.isInitiator = false;
        // External encryption is kept off on the factory as well, matching ExternalEncryptNone in
        // the configuration above.
        factory.setExternalEncrypt(false);
        Logging.enableTracing("logcat:",
                EnumSet.of(Logging.TraceLevel.TRACE_DEFAULT));
    }

    /**
     * Plain offer without ICE restart; delegates to the same path as the two-argument form.
     */
    public void exchangeRemoteSDP(final ExchangeSDPCallBack callBack) {
        FinLog.v(TAG, "exchangeRemoteSDP()");
        this.createOffer(false, callBack);
    }

    /**
     * With restartIce true the offer asks for an ICE restart, and the start and each outcome are
     * reported under the reset-ICE tag.
     */
    public void exchangeRemoteSDP(boolean restartIce, final ExchangeSDPCallBack callBack) {
        FinLog.v(TAG, "exchangeRemoteSDP() restartIce = true");
        this.createOffer(restartIce, callBack);
    }

    /**
     * Runs the whole exchange: check the room, create and apply the local offer, send it through
     * the signal client, then apply the answer. Each failure path ends in callBack.onFailed, and a
     * null callBack is skipped everywhere.
     */
    private void createOffer(final boolean restartIce, final ExchangeSDPCallBack callBack) {
        RongRTCRoom room = CenterManager.getInstance().getRongRTCRoom();
        // Without a current room nothing is sent and the caller gets the not-in-room code.
        if (room == null) {
            if (callBack != null) {
                callBack.onFailed(RTCErrorCode.RongRTCCodeNotInRoom);
            }
            return;
        }
        // Captured once so the start, success and error reports of an ICE restart all carry the
        // same room ID.
        final String roomId = room.getRoomId();
        if (restartIce) {
            ReportUtil.libReport(ReportUtil.TAG_RESETICE, ReportUtil.SUFFIX_TASK
                    , ReportUtil.KEY_ROOMID, roomId);
        }

        // Receives the outcome of the local offer through the observer that the public createOffer
        // passes to the connection.
        this.createOffer(restartIce, new RongRTCLocalSdpObserver.SdpLocalSetListener() {
            @Override
            public void onLocalSdpSetSuccess(SessionDescription localSdp) {
                FinLog.v(TAG, "onLocalSdpSetSuccess() localSdp type = " + localSdp.type);
                Log.i(TAG, localSdp.description);
                RongMediaSignalClient client = RongMediaSignalClient.getInstance();
                // The room is looked up again here instead of reusing room, so the offer goes to
                // whichever room is current when the local SDP is ready.
                client.sendSDPOffer(CenterManager.getInstance().getRongRTCRoom(), localSdp, new ExchangeSDPCallback() {
                    @Override
                    public void onSuccess(final SessionDescription remoteSdp, List<MediaResourceInfo> publishMediaInfoList) {
                        FinLog.v(TAG, "sendSDPOffer onSuccess()");
                        // The answer goes through this class's setRemoteDescription, so it is
                        // codec-rewritten first and dropped if the client is closing or closed.
                        RongRTCConnectionClient.this.setRemoteDescription(remoteSdp, new RongRTCRemoteSdpObserver.SdpSetRemoteListener() {
                            @Override
                            public void onRemoteSdpSetSuccess() {
                                if (restartIce) {
                                    // Result code 0 marks a successful ICE restart in the report.
                                    ReportUtil.libReport(ReportUtil.TAG_RESETICE, ReportUtil.SUFFIX_RESULT
                                            , ReportUtil.KEY_ROOMIDCODE, roomId, 0);
                                }
                                FinLog.v(TAG, "onRemoteSdpSetSuccess() remoteSdp type=" + remoteSdp.type);
                                Log.i(TAG, remoteSdp.description);

                                if (callBack != null) {
                                    // publishMediaInfoList comes from the signal server's reply,
                                    // not from the SDP.
                                    callBack.onSuccess(publishMediaInfoList);
                                }
                            }

                            @Override
                            public void onRemoteSetError(String error) {
                                if (restartIce) {
                                    ReportUtil.libReportE(ReportUtil.TAG_RESETICE, roomId
                                            , RTCErrorCode.SDPRemoteSetError.getValue());
                                }
                                FinLog.e(TAG, "setRemoteDescription error: " + error);
                                if (callBack != null) {
                                    // Remote set failures all map to one negotiation error code;
                                    // the error text only reaches the log.
                                    callBack.onFailed(RTCErrorCode.RongRTCCodeSessionDegotiateSetRemoteError);
                                }
                            }
                        });
                    }

                    @Override
                    public void onFailed(RTCErrorCode errorCode) {
                        if (restartIce) {
                            ReportUtil.libReportE(ReportUtil.TAG_RESETICE, roomId
                                    , errorCode.getValue());
                        }
                        FinLog.e(TAG, "sendSDPOffer onFailed errorCode " + errorCode);
                        if (callBack != null) {
                            // Signalling failures pass their own code through unchanged.
                            callBack.onFailed(errorCode);
                        }
                    }
                });
            }

            @Override
            public void onLocalSetError(String error) {
                if (restartIce) {
                    ReportUtil.libReportE(ReportUtil.TAG_RESETICE, roomId
                            , RTCErrorCode.SDPLocalSetError.getValue());
                }
                FinLog.e(TAG, "onLocalSetError error: " + error);
                if (callBack != null) {
                    // Local failures, including a missing connection or a close in progress, map
                    // to the offer error code.
                    callBack.onFailed(RTCErrorCode.RongRTCCodeSessionDegotiateOfferError);
                }
            }
        });
    }

    /**
     * Returns false when the connection was never created or has been closed. The track count is
     * logged before the lock, so localStream must be non-null.
     */
    public boolean addStream(MediaStream localStream) {
        Log.i(TAG, "audioTracks.size() = " + localStream.audioTracks.size());
        synchronized (this) {
            if (mRongRTCConnection != null) {
                mRongRTCConnection.addStream(localStream);
                return true;
            } else {
                return false;
            }
        }
    }

    public boolean removeStream(MediaStream localStream) {
        synchronized (this) {
            if (mRongRTCConnection != null) {
                mRongRTCConnection.removeStream(localStream);
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Zero when there is no connection.
     */
    public int getPublishedStreamSize() {
        synchronized (this) {
            if (mRongRTCConnection != null) {
                return mRongRTCConnection.getStreamSize();
            } else {
                return 0;
            }
        }
    }

    /**
     * Clears the track map before tearing down the connection.
     */
    public synchronized void close() {
        userIdTrackIdMap.clear();
        this.closeInternal();
    }

    private void closeInternal() {
        synchronized (this) {
            // Stops a nested close on the same thread; a later close finds both the connection and
            // events null and does nothing more.
            if (isClosing) {
                return;
            }
            isClosing = true;
            if (mRongRTCConnection != null) {
                FinLog.d(TAG, "trying to close RongRTC connetion: " + mRongRTCConnection.getClass().toString());
                // Stats polling is stopped before dispose so mReport will not query a disposed
                // connection, and quitting the looper ends the report thread.
                if (reportHandler != null) {
                    reportHandler.removeCallbacks(mReport);
                    reportHandler.getLooper().quit();
                    isReporting = false;
                }
                mRongRTCConnection.dispose();
                mRongRTCConnection = null;
                FinLog.d(TAG, "RongRTC connection closed.");
            }
            if (events != null) {
                // The listener hears the close here; events is cleared right after, so no later
                // close repeats it.
                events.onRongRTCConnectionClosed(userID);
            }
            events = null;
            // Reset so isClosing is true only during this block.
            isClosing = false;
        }
    }

    enum OfferStatus { SENDING, DONE}

    /**
     * Starts the stats loop: the report thread is created on first use, and isReporting keeps a
     * second call from posting another mReport chain. The first poll runs 1000 ms after the call.
     */
    private void getStats() {
        if (mRongRTCConnection == null || isError) {
            return;
        }
        if (reportThread == null) {
            reportThread = new HandlerThread("reportStats-Thread");
            reportThread.start();
        }
        if (!isReporting) {
            reportHandler = new Handler(reportThread.getLooper());
            reportHandler.postDelayed(mReport, 1000);
            isReporting = true;
        }
    }

    private MediaConstraints sdpMediaConstraints;

    /**
     * Builds fresh offer constraints that always ask to receive both audio and video, and set
     * IceRestart explicitly to true or false. The result is also stored in the sdpMediaConstraints
     * field, replaced on each call.
     */
    private MediaConstraints getSdpMediaConstraints(boolean restartIce) {
        sdpMediaConstraints = new MediaConstraints();
        MediaConstraints.KeyValuePair mandatoryReceiveVideo = new MediaConstraints.KeyValuePair("OfferToReceiveVideo", "true");
        sdpMediaConstraints.mandatory.add(mandatoryReceiveVideo);
        MediaConstraints.KeyValuePair mandatoryReceiveAudio = new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true");
        sdpMediaConstraints.mandatory.add(mandatoryReceiveAudio);
        if (restartIce) {
            MediaConstraints.KeyValuePair optionalIceRestart = new MediaConstraints.KeyValuePair("IceRestart", "true");
            sdpMediaConstraints.optional.add(optionalIceRestart);
        } else {
            MediaConstraints.KeyValuePair optionalIceRestart = new MediaConstraints.KeyValuePair("IceRestart", "false");
            sdpMediaConstraints.optional.add(optionalIceRestart);
        }
        return sdpMediaConstraints;
    }

    /**
     * The listener gets onLocalSetError synchronously when there is no connection, an error, or a
     * close in progress; otherwise the connection creates the offer and RongRTCLocalSdpObserver
     * receives the result. The initiator flag is set before the isClosing check.
     */
    public void createOffer(boolean restartIce, RongRTCLocalSdpObserver.SdpLocalSetListener listener) {
        synchronized (this) {
            if (mRongRTCConnection == null || isError) {
                listener.onLocalSetError("mRongRTCConnection == null");
                return;
            }

            FinLog.d(TAG, " Create OFFER");
            isInitiator = true;
            if (!isClosing) {
                mRongRTCConnection.createOffer(new RongRTCLocalSdpObserver(rongRTCConfig, mRongRTCConnection, listener)
                        , this.getSdpMediaConstraints(restartIce));
            } else {
                listener.onLocalSetError("isClosing == true");
            }
        }
    }

    /**
     * Rewrites the incoming SDP with preferCodec before applying it; the SDP type is kept as
     * received.
     */
    public void setRemoteDescription(SessionDescription sdp, RongRTCRemoteSdpObserver.SdpSetRemoteListener listener) {
        synchronized (this) {
            // In these states the description is dropped and the listener hears the error.
            if (mRongRTCConnection == null || isError || isClosing) {
                FinLog.e(TAG, "blinkConnection == null，放弃本次设置");
                listener.onRemoteSetError("mRongRTCConnection == null");
                return;
            }

            // True only while no remote description has been set, that is for the first answer;
            // preferCodec then adds the start-bitrate hint.
            boolean isVideoCallRequested = mRongRTCConnection.getRemoteDescription() == null;

            // isAudio is false, so the configured codec is moved to the front of the m=video line.
            String sdpDescription = preferCodec(rongRTCConfig, sdp.description, rongRTCConfig.getConnectionCodecs(), false, isVideoCallRequested);

            SessionDescription sdpRemote = new SessionDescription(sdp.type, sdpDescription);
            if (!isClosing) {
                FinLog.d(TAG, "setRemoteDescription: \n" + sdpRemote.description);
                mRongRTCConnection.setRemoteDescription(new RongRTCRemoteSdpObserver(rongRTCConfig
                        , mRongRTCConnection, listener), sdpRemote);
            }
        }
    }

    private Handler reportHandler;
    private HandlerThread reportThread;
    private boolean isReporting;
    /**
     * Polls stats every 1000 ms on the report thread while the connection, the parser and the
     * parser's static listener all exist. When any is missing it cancels pending posts and the
     * chain ends. Results arrive in statsObserver.
     */
    private Runnable mReport = new Runnable() {
        @Override
        public void run() {
            synchronized (RongRTCConnectionClient.this) {
                if (mRongRTCConnection != null && statusReportParser != null
                        && StatusReportParser.eventsListener != null) {
                    if (!mRongRTCConnection.getStats(statsObserver, null)) {
                        FinLog.e("RongRTCConnectionClient", "getStats() returns false!");
                    }
                    // Rescheduled only after a poll, so each run queues one successor.
                    reportHandler.postDelayed(mReport, 1000);
                    return;
                }
                reportHandler.removeCallbacks(mReport);
            }
        }
    };
   StatusReportParser statusReportParser = new StatusReportParser();

    /**
     * Parsing is posted to the report handler rather than done inside the callback, together with
     * the track-to-label map so reports can be tied to stream labels.
     */
    private StatsObserver statsObserver = new StatsObserver() {
        @Override
        public void onComplete(final StatsReport[] reports) {
            reportHandler.post(new Runnable() {
                @Override
                public void run() {
                    statusReportParser.parse(reports, userIdTrackIdMap);
                }
            });
        }
    };

    // Return the SDP string with the given codec's payload type moved to the front
    // of the media line, and bitrate settings added to its rtpmap line.
    public static String preferCodec(
            RongRTCConfig config,
            String sdpDescription,
            String codec,
            boolean isAudio,
            boolean videoMode)
    {
        String sessionDescriptionStr = sdpDescription;
        // An SDP that uses bare \n endings splits into a single element here, which triggers the
        // normalization below.
        String[] lines = sdpDescription.split("\r\n");

        // Normalize "\n" line endings to "\r\n".
        if (lines.length == 1) {
            // Each piece gets \r\n appended, so even a one-line input ends with \r\n before it is
            // split again.
            String[] splitLines = sdpDescription.split("\n");
            if (splitLines.length > 0) {
                StringBuilder sb = new StringBuilder();
                for (String s : splitLines) {
                    sb.append(s).append("\r\n");
                }
                sessionDescriptionStr = sb.toString();
                lines = sessionDescriptionStr.split("\r\n");
            }
        }

        // The edits below change this array in place; it is joined again at the end.
        final String[] codecLines = lines;
        String codecRtpMap = null;
        // a=rtpmap:<payload type> <encoding name>/<clock rate> [/<encoding parameters>]
        String regex = "^a=rtpmap:(\\d+) " + codec + "(/\\d+)+[\r]?$";
        Pattern codecPattern = Pattern.compile(regex);
        // Only the media section of the chosen kind is reordered; if there are several such m=
        // lines, the last one wins.
        String mLineRegex = "m=video ";
        if (isAudio) {
            mLineRegex = "m=audio ";
        }

        // The fmtp text begins with \r\n, so appending it to the rtpmap element puts it on its own
        // line after the join.
        String extStr = "\r\na=fmtp:%s x-google-min-bitrate=%d;";
        String bitrateFormat = "x-google-start-bitrate=%d";

        int mLineIndex = -1;
        // Find the media line and the rtpmap line of the codec.
        for (int i = 0; i < codecLines.length; ++i) {
            if (codecLines[i].startsWith(mLineRegex)) {
                mLineIndex = i;
            } else {
                // Appending \r\nb=AS to the mid line places the bandwidth line right after it.
                // Example with max rate 900: a=mid:video becomes a=mid:video followed by b=AS:900.
                // This runs even when isAudio is true.
                if (codecLines[i].startsWith("a=mid:video")) {
                    codecLines[i] += RongRTCUtils.StringFormat("\r\nb=AS:%d",config.getMaxRate());
                }
                if (codecLines[i].startsWith("a=candidate")) {
                    FinLog.d(TAG, codecLines[i]);
                }
                // Any line containing extmap:5 is blanked, and blank elements are skipped when
                // lines are joined, so that header extension is removed from the SDP.
                if (codecLines[i].contains("extmap:5")) {
                    codecLines[i] = "";
                }
                Matcher m2 = codecPattern.matcher(codecLines[i]);
                if (m2.matches()) {
                    // If several rtpmap lines match, the last payload type is the one preferred,
                    // but each of them gets its own fmtp line.
                    codecRtpMap = m2.group(1);

                    // Each match formats the fmtp template with its own payload type. Example with
                    // payload 96, min rate 300 and max rate 900: "\r\na=fmtp:96
                    // x-google-min-bitrate=300;x-google-start-bitrate=600". The start rate is (900
                    // + 300) / 2.
                    StringBuffer buffer =new StringBuffer(RongRTCUtils.StringFormat(extStr, codecRtpMap, config.getMinRate()));
                    // The start-bitrate hint is added when the caller asks for it or the shared
                    // static VIDEOMODE flag is set. The flag is then cleared, so it applies to a
                    // single matching line across all calls.
                    if (videoMode || RongRTCUtils.VIDEOMODE){
                        bitrateFormat = RongRTCUtils.StringFormat(bitrateFormat, (config.getMaxRate() + config.getMinRate()) / 2);
                        buffer.append(bitrateFormat);
                        RongRTCUtils.VIDEOMODE = false;
                    }
                    codecLines[i] += buffer.toString();
                }
            }
        }

        // On either failure the lines are still joined, so the removed extmap lines and the
        // appended b=AS and fmtp lines take effect in the returned SDP.
        if (mLineIndex == -1 || codecRtpMap == null) {
            StringBuilder sb = new StringBuilder();
            for (String line : codecLines) {
                if (!TextUtils.isEmpty(line)) {
                    sb.append(line).append("\r\n");
                }
            }
            sessionDescriptionStr = sb.toString();
        }

        if (mLineIndex == -1) {
            FinLog.w(TAG, "No " + mLineRegex + " line, so can't prefer " + codec);
            return sessionDescriptionStr;
        }
        if (codecRtpMap == null) {
            FinLog.w(TAG, "No rtpmap for " + codec);
            return sessionDescriptionStr;
        }
        FinLog.d(TAG, "Found " + codec + " rtpmap " + codecRtpMap
                + ", prefer at " + codecLines[mLineIndex]);
        // Example: m=video 9 UDP/TLS/RTP/SAVPF 96 97 98 with preferred type 98 becomes m=video 9
        // UDP/TLS/RTP/SAVPF 98 96 97. The first three fields are kept and the preferred type is
        // not repeated.
        final String[] origMLineParts = codecLines[mLineIndex].split(" ");
        // With three or fewer fields there is no payload list to reorder, so the line is left as
        // it is.
        if (origMLineParts.length > 3) {
            final StringBuilder newMLine = new StringBuilder();
            int origPartIndex = 0;
            // Format is: m=<media> <port> <proto> <fmt> ...
            newMLine.append(origMLineParts[origPartIndex++]).append(" ");
            newMLine.append(origMLineParts[origPartIndex++]).append(" ");
            newMLine.append(origMLineParts[origPartIndex++]).append(" ");
            newMLine.append(codecRtpMap);
            for (; origPartIndex < origMLineParts.length; ++origPartIndex) {
                if (!origMLineParts[origPartIndex].equals(codecRtpMap)) {
                    newMLine.append(" ").append(origMLineParts[origPartIndex]);
                }
            }
            codecLines[mLineIndex] = newMLine.toString();
            FinLog.d(TAG, "Change media description: " + codecLines[mLineIndex]);
        } else {
            FinLog.e(TAG, "Wrong SDP media description format: " + codecLines[mLineIndex]);
        }
        // Blank elements are dropped and every kept line ends with \r\n.
        StringBuilder newSdpDescription = new StringBuilder();
        for (String line : codecLines) {
            if (!TextUtils.isEmpty(line)) {
                newSdpDescription.append(line).append("\r\n");
            }
        }

        return newSdpDescription.toString();
    }

    /**
     * Forwards an error to the listener unless the client is already flagged as errored.
     */
    private void reportError(final String errorMessage) {
        FinLog.e(TAG, "RongRTC connection error: " + errorMessage);
        if (!isError) {
            events.onRongRTCConnectionError(this.userID, errorMessage);
        }
    }

    /**
     * Applies any queued remote candidates once, then nulls the queue so a later call does
     * nothing; it needs a live connection.
     */
    private void drainCandidates() {
        if (queuedRemoteCandidates != null) {
            FinLog.d(TAG, "Add " + queuedRemoteCandidates.size() +
                    " remote candidates");
            for (IceCandidate candidate : queuedRemoteCandidates) {
                mRongRTCConnection.addIceCandidate(candidate);
            }
            queuedRemoteCandidates = null;
        }
    }

    /**
     * Skipped while closing or after close, so no renderer is attached once the connection is
     * gone.
     */
    public void renderVideoTrack(VideoTrack videoTrack, VideoRenderer remoteRender) {
        synchronized (this) {
            if (isClosing || mRongRTCConnection == null) {
                return;
            }
            videoTrack.addRenderer(remoteRender);
        }
    }

    /**
     * Available means the connection exists and no close is in progress.
     */
    public boolean isConnectionAvailable() {
        return mRongRTCConnection != null && !isClosing;
    }

    public interface ExchangeSDPCallBack {
        void onSuccess(List<MediaResourceInfo> publishMediaInfoList);
        void onFailed(RTCErrorCode code);
    }

    /**
     * Relays connection callbacks to events together with this client's userID; the remaining
     * callbacks only log.
     */
    private class PCObserver implements RongRTCConnection.Observer {
        @Override
        public void onIceCandidate(final IceCandidate candidate) {
            events.onIceCandidate(userID, candidate);
        }

        @Override
        public void onIceCandidatesRemoved(IceCandidate[] candidates) {
            events.onIceCandidatesRemoved(userID, candidates);
        }

        @Override
        public void onSignalingChange(RongRTCConnection.SignalingState newState) {
            FinLog.d(TAG, "SignalingState: " + newState);
        }

        @Override
        public void onIceConnectionChange(
                final RongRTCConnection.IceConnectionState newState) {
            FinLog.i(TAG, "IceConnectionState: " + newState);
            // Only CONNECTED, DISCONNECTED and FAILED reach the listener, with FAILED reported the
            // same way as DISCONNECTED; other states are just logged.
            if (newState == RongRTCConnection.IceConnectionState.CONNECTED) {
                events.onIceConnected(userID);
            } else if (newState == RongRTCConnection.IceConnectionState.DISCONNECTED || newState == RongRTCConnection.IceConnectionState.FAILED) {
                events.onIceDisconnected(userID);
            }
        }

        @Override
        public void onIceConnectionReceivingChange(boolean receiving) {
            FinLog.d(TAG, "IceConnectionReceiving changed to " + receiving);
        }

        @Override
        public void onIceGatheringChange(
                RongRTCConnection.IceGatheringState newState) {
            FinLog.d(TAG, "IceGatheringState: " + newState);
        }

        @Override
        public void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams) {
        }

        @Override
        public void onDataChannel(final DataChannel dc) {
            // Any incoming data channel is treated as a connection error.
            reportError("AppRTC doesn't use data channels, but got: " + dc.label()
                    + " anyway!");
        }

        @Override
        public void onRenegotiationNeeded() {
        }

        @Override
        public void onAddStream(MediaStream stream) {
            // Stats polling starts with the first remote stream, and only when a report listener
            // is registered.
            if (statusReportParser != null && StatusReportParser.eventsListener != null) {
                getStats();
            }
            synchronized (RongRTCConnectionClient.this) {
                if (mRongRTCConnection == null || isError) {
                    FinLog.e(TAG, "onAddStream"
                            + "  mRongRTCConnection is Null=" + (mRongRTCConnection == null)
                            + " or isError=" + isError);
                    return;
                }
                // Streams with more than one track of a kind, or labelled default, are reported as
                // errors instead of being mapped.
                if (stream.audioTracks.size() > 1 || stream.videoTracks.size() > 1
                        || "default".equals(stream.label())) {
                    reportError("Weird-looking stream: " + stream);
                    return;
                }
                // The stream label becomes the map value for the stream's tracks and the source of
                // the owner ID and tag below.
                String userId = stream.label();
                FinLog.i(TAG, "onAddStream : " + stream);
                if (stream.audioTracks.size() == 1) {
                    String audioTrackID = stream.audioTracks.get(0).id();
                    userIdTrackIdMap.put(audioTrackID, userId);
                }
                if (stream.videoTracks.size() == 1) {
                    VideoTrack videoTrack = stream.videoTracks.get(0);
                    String trackId = videoTrack.id();
                    userIdTrackIdMap.put(trackId, userId);
                    MediaType type = MediaType.VIDEO;
                    // Label format: <id>_<tag>
                    String ownerId;
                    String tag = "";
                    int i;
                    // The label is split at its last underscore: u1_screen gives owner u1 and tag
                    // screen, and u1_ gives owner u1 with an empty tag. A label with no
                    // underscore, or only a leading one, is used whole with an empty tag.
                    if (!TextUtils.isEmpty(userId) && (i = userId.lastIndexOf('_')) > 0
                            && i < userId.length()) {
                        ownerId = userId.substring(0, i);
                        if (i < userId.length() - 1) {
                            tag = userId.substring(i + 1, userId.length());
                        }
                    } else {
                        ownerId = userId;
                    }
                    // Audio-only streams are recorded in the map but not announced; each announced
                    // track is typed VIDEO.
                    events.onVideoTackAdded(ownerId, tag, type, videoTrack);
                }
            }
        }

        @Override
        public void onRemoveStream(MediaStream stream) {
            synchronized (RongRTCConnectionClient.this) {
                FinLog.v(TAG, "onRemoveStream()!! userId = " + stream.label());
                // Only the first track of each kind is removed from the map, which matches
                // onAddStream accepting at most one of each.
                if (stream.audioTracks.size() != 0) {
                    String audioTrackID = stream.audioTracks.get(0).id();
                    userIdTrackIdMap.remove(audioTrackID);
                }
                if (stream.videoTracks.size() != 0) {
                    String videoTrackID = stream.videoTracks.get(0).id();
                    userIdTrackIdMap.remove(videoTrackID);
                }

                String userId = stream.label();
                if (userId.endsWith(VIDEO_TYPE_SCREEN)) {
                    userId = userId.substring(0, userId.length() - VIDEO_TYPE_SCREEN.length()) + "ScreenSharing";
                }
            }
        }
    }
}
