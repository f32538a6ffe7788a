// Stand-in for the media engine's peer connection (SDP bookkeeping only, no real media, no ICE).
package cn.rongcloud.rtc.core;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A peer connection that writes offers naming its local streams (one a=msid line per track),
 * reads the a=msid lines of remote descriptions to announce remote streams, and reports stats
 * from what its tracks counted. Every callback comes on this connection's engine thread, never
 * inside the call, and none after dispose(). Its remote video tracks get blank frames (a device
 * stand-in) while they are in the remote description.
 */
public class RongRTCConnection {
    private static final AtomicInteger THREAD_COUNT = new AtomicInteger();
    private static final int REMOTE_WIDTH = 640;
    private static final int REMOTE_HEIGHT = 480;
    private static final int REMOTE_FPS = 15;

    public static class IceServer {
    }

    public enum TcpCandidatePolicy {
        ENABLED, DISABLED
    }

    public enum BundlePolicy {
        BALANCED, MAXBUNDLE, MAXCOMPAT
    }

    public enum RtcpMuxPolicy {
        NEGOTIATE, REQUIRE
    }

    public enum ContinualGatheringPolicy {
        GATHER_ONCE, GATHER_CONTINUALLY
    }

    public enum KeyType {
        RSA, ECDSA
    }

    public enum ExternalEncryptType {
        ExternalEncryptNone
    }

    public enum SignalingState {
        STABLE, HAVE_LOCAL_OFFER, HAVE_REMOTE_OFFER, CLOSED
    }

    public enum IceConnectionState {
        NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED
    }

    public enum IceGatheringState {
        NEW, GATHERING, COMPLETE
    }

    public static class RTCConfiguration {
        public final List<IceServer> iceServers;
        public TcpCandidatePolicy tcpCandidatePolicy = TcpCandidatePolicy.ENABLED;
        public BundlePolicy bundlePolicy = BundlePolicy.BALANCED;
        public RtcpMuxPolicy rtcpMuxPolicy = RtcpMuxPolicy.REQUIRE;
        public ContinualGatheringPolicy continualGatheringPolicy = ContinualGatheringPolicy.GATHER_ONCE;
        public KeyType keyType = KeyType.ECDSA;
        public ExternalEncryptType externalEncryptType = ExternalEncryptType.ExternalEncryptNone;

        public RTCConfiguration(List<IceServer> iceServers) {
            this.iceServers = iceServers;
        }
    }

    public interface Observer {
        void onSignalingChange(SignalingState newState);

        void onIceConnectionChange(IceConnectionState newState);

        void onIceConnectionReceivingChange(boolean receiving);

        void onIceGatheringChange(IceGatheringState newState);

        void onIceCandidate(IceCandidate candidate);

        void onIceCandidatesRemoved(IceCandidate[] candidates);

        void onAddStream(MediaStream stream);

        void onRemoveStream(MediaStream stream);

        void onDataChannel(DataChannel dataChannel);

        void onRenegotiationNeeded();

        void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams);
    }

    private final Observer observer;
    private final ScheduledExecutorService engineThread;
    private final long sessionId = Math.abs(new Random().nextLong() % 1000000000000L);
    private final List<MediaStream> localStreams = new ArrayList<>();
    /** Remote streams by label, with the msid lines they were made from; engine thread only. */
    private final Map<String, MediaStream> remoteStreams = new LinkedHashMap<>();
    private final Map<String, List<String>> remoteMsids = new LinkedHashMap<>();
    private volatile SessionDescription localDescription;
    private volatile SessionDescription remoteDescription;
    private volatile boolean disposed;

    RongRTCConnection(Observer observer) {
        this.observer = observer;
        this.engineThread = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread thread = new Thread(r, "RongRTCConnection-" + THREAD_COUNT.incrementAndGet());
                thread.setDaemon(true);
                return thread;
            }
        });
        // Periodic tasks end with shutdown() in dispose().
        engineThread.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                deliverRemoteFrames();
            }
        }, 0, 1000 / REMOTE_FPS, TimeUnit.MILLISECONDS);
    }

    /**
     * One blank frame to each remote video track; engine thread only.
     */
    private void deliverRemoteFrames() {
        for (MediaStream stream : remoteStreams.values()) {
            for (VideoTrack track : stream.videoTracks) {
                if (disposed) {
                    return;
                }
                // Sends blank frames here, while the engine hands on frames decoded from the
                // network; at REMOTE_FPS 15 the task runs every 1000 / 15 = 66 ms, so a little
                // over 15 frames a second per track.
                track.onFrame(new VideoRenderer.I420Frame(REMOTE_WIDTH, REMOTE_HEIGHT, 0));
            }
        }
    }

    /**
     * Runs {@code task} later on the engine thread, unless the connection is (or gets) disposed.
     */
    private synchronized boolean post(final Runnable task) {
        if (disposed) {
            return false;
        }
        engineThread.execute(new Runnable() {
            @Override
            public void run() {
                if (!disposed) {
                    task.run();
                }
            }
        });
        return true;
    }

    /**
     * Ignores the constraints and never calls onCreateFailure in this stub, while the engine
     * builds the offer from its real media and can report a failure.
     */
    public void createOffer(final SdpObserver sdpObserver, MediaConstraints constraints) {
        post(new Runnable() {
            @Override
            public void run() {
                sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, writeOffer()));
            }
        });
    }

    /**
     * Only checks for an m= line here, while the engine parses the whole SDP and can reject a
     * malformed description.
     */
    public void setLocalDescription(final SdpObserver sdpObserver, final SessionDescription sdp) {
        post(new Runnable() {
            @Override
            public void run() {
                if (!hasMediaSection(sdp)) {
                    sdpObserver.onSetFailure("SessionDescription has no m= line");
                    return;
                }
                localDescription = sdp;
                sdpObserver.onSetSuccess();
            }
        });
    }

    /**
     * Applies an answer: labels that are new (or whose a=msid lines changed) are announced with
     * onAddStream, labels that are gone with onRemoveStream, and then onSetSuccess.
     */
    public void setRemoteDescription(final SdpObserver sdpObserver, final SessionDescription sdp) {
        post(new Runnable() {
            @Override
            public void run() {
                if (!hasMediaSection(sdp)) {
                    sdpObserver.onSetFailure("SessionDescription has no m= line");
                    return;
                }
                Map<String, List<String>> msids = readMsids(sdp.description);
                for (String label : new ArrayList<>(remoteStreams.keySet())) {
                    if (!remoteMsids.get(label).equals(msids.get(label))) {
                        MediaStream gone = remoteStreams.remove(label);
                        remoteMsids.remove(label);
                        if (disposed) {
                            return;
                        }
                        observer.onRemoveStream(gone);
                    }
                }
                for (Map.Entry<String, List<String>> entry : msids.entrySet()) {
                    if (remoteStreams.containsKey(entry.getKey())) {
                        continue;
                    }
                    MediaStream stream = new MediaStream(entry.getKey());
                    for (String kindAndId : entry.getValue()) {
                        String[] parts = kindAndId.split(" ", 2);
                        if ("audio".equals(parts[0])) {
                            stream.addTrack(new AudioTrack(parts[1]));
                        } else {
                            stream.addTrack(new VideoTrack(parts[1]));
                        }
                    }
                    remoteStreams.put(entry.getKey(), stream);
                    remoteMsids.put(entry.getKey(), entry.getValue());
                    if (disposed) {
                        return;
                    }
                    observer.onAddStream(stream);
                }
                remoteDescription = sdp;
                if (!disposed) {
                    sdpObserver.onSetSuccess();
                }
            }
        });
    }

    /**
     * @return null until a remote description has been set
     */
    public SessionDescription getRemoteDescription() {
        return remoteDescription;
    }

    public synchronized boolean addStream(MediaStream stream) {
        if (stream == null || localStreams.contains(stream)) {
            return false;
        }
        return localStreams.add(stream);
    }

    public synchronized void removeStream(MediaStream stream) {
        localStreams.remove(stream);
    }

    /**
     * @return the number of local streams added
     */
    public synchronized int getStreamSize() {
        return localStreams.size();
    }

    public boolean addIceCandidate(IceCandidate candidate) {
        // Ignores the candidate and returns true in this stub, while the engine passes it to its
        // ICE handling and reports whether that took it.
        return true;
    }

    /**
     * Answers with one "ssrc" report per local track sent and per remote track received, and
     * one active "googCandidatePair". The track argument is not used.
     */
    public boolean getStats(final StatsObserver statsObserver, MediaStreamTrack track) {
        // The engine limits its reports to the given track when one is passed, while this stub
        // reports on every track whatever is passed.
        return post(new Runnable() {
            @Override
            public void run() {
                statsObserver.onComplete(makeReports());
            }
        });
    }

    /**
     * Ends the connection: nothing is called back after this.
     */
    public synchronized void dispose() {
        disposed = true;
        localStreams.clear();
        engineThread.shutdown();
    }

    private synchronized List<MediaStream> localStreamsCopy() {
        return new ArrayList<>(localStreams);
    }

    private static boolean hasMediaSection(SessionDescription sdp) {
        return sdp != null && sdp.description != null
                && (sdp.description.startsWith("m=") || sdp.description.contains("\nm="));
    }

    private String writeOffer() {
        List<MediaStream> streams = localStreamsCopy();
        StringBuilder sdp = new StringBuilder();
        sdp.append("v=0\r\n");
        sdp.append("o=- ").append(sessionId).append(" 2 IN IP4 127.0.0.1\r\n");
        sdp.append("s=-\r\n");
        sdp.append("t=0 0\r\n");
        sdp.append("m=audio 9 UDP/TLS/RTP/SAVPF 111\r\n");
        sdp.append("a=mid:audio\r\n");
        sdp.append("a=rtpmap:111 opus/48000/2\r\n");
        for (MediaStream stream : streams) {
            appendMsids(sdp, stream.label(), stream.audioTracks);
        }
        sdp.append("m=video 9 UDP/TLS/RTP/SAVPF 96 98\r\n");
        sdp.append("a=mid:video\r\n");
        sdp.append("a=rtpmap:96 VP8/90000\r\n");
        sdp.append("a=rtpmap:98 H264/90000\r\n");
        for (MediaStream stream : streams) {
            appendMsids(sdp, stream.label(), stream.videoTracks);
        }
        return sdp.toString();
    }

    private static void appendMsids(StringBuilder sdp, String label, List<? extends MediaStreamTrack> tracks) {
        for (MediaStreamTrack track : tracks) {
            sdp.append("a=msid:").append(label).append(' ').append(track.id()).append("\r\n");
        }
    }

    /**
     * The a=msid lines of an SDP by label, each as "<kind> <trackId>", kind from its m= section.
     */
    private static Map<String, List<String>> readMsids(String description) {
        Map<String, List<String>> msids = new LinkedHashMap<>();
        String kind = "";
        for (String line : description.split("\r?\n")) {
            if (line.startsWith("m=")) {
                int end = line.indexOf(' ');
                kind = end > 0 ? line.substring(2, end) : line.substring(2);
            } else if (line.startsWith("a=msid:")) {
                String[] parts = line.substring("a=msid:".length()).trim().split(" ");
                if (parts.length < 2) {
                    continue;
                }
                List<String> tracks = msids.get(parts[0]);
                if (tracks == null) {
                    tracks = new ArrayList<>();
                    msids.put(parts[0], tracks);
                }
                tracks.add(kind + " " + parts[1]);
            }
        }
        return msids;
    }

    private StatsReport[] makeReports() {
        double timestamp = System.currentTimeMillis();
        List<StatsReport> reports = new ArrayList<>();
        Set<MediaStreamTrack> sent = new LinkedHashSet<>();
        for (MediaStream stream : localStreamsCopy()) {
            sent.addAll(stream.audioTracks);
            sent.addAll(stream.videoTracks);
        }
        int n = 0;
        for (MediaStreamTrack track : sent) {
            reports.add(ssrcReport("ssrc_" + (n++) + "_send", track, true, timestamp));
        }
        for (MediaStream stream : remoteStreams.values()) {
            List<MediaStreamTrack> received = new ArrayList<>();
            received.addAll(stream.audioTracks);
            received.addAll(stream.videoTracks);
            for (MediaStreamTrack track : received) {
                reports.add(ssrcReport("ssrc_" + (n++) + "_recv", track, false, timestamp));
            }
        }
        reports.add(new StatsReport("Conn-0-0", "googCandidatePair", timestamp, new StatsReport.Value[] {
                new StatsReport.Value("googActiveConnection", "true"),
                new StatsReport.Value("googRtt", "1")}));
        return reports.toArray(new StatsReport[0]);
    }

    /**
     * One "ssrc" report of what a track counted, its values named for the direction (sent or
     * received).
     */
    private static StatsReport ssrcReport(String id, MediaStreamTrack track, boolean sent, double timestamp) {
        boolean audio = track instanceof AudioTrack;
        String direction = sent ? "Sent" : "Received";
        List<StatsReport.Value> values = new ArrayList<>();
        values.add(new StatsReport.Value("googTrackId", track.id()));
        values.add(new StatsReport.Value("mediaType", audio ? "audio" : "video"));
        values.add(new StatsReport.Value("packets" + direction, String.valueOf(track.packets())));
        values.add(new StatsReport.Value("bytes" + direction, String.valueOf(track.bytes())));
        if (!sent) {
            values.add(new StatsReport.Value("packetsLost", "0"));
        }
        if (audio) {
            values.add(new StatsReport.Value(sent ? "audioInputLevel" : "audioOutputLevel",
                    String.valueOf(((AudioTrack) track).level())));
        }
        return new StatsReport(id, "ssrc", timestamp, values.toArray(new StatsReport.Value[0]));
    }
}
