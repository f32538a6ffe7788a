/*
 * Gives each test a host like the one the library runs in, and the helpers the tests share. Before
 * every test, it starts the media server once per JVM, grants permissions, initialises the IM
 * client, points the VoIP info at the server, signs alice in and registers a listener that writes
 * each callback into events as text. After each test it quits any room left open. The library
 * reports results on the main looper, which does not run by itself here. idle() and waitFor()
 * drain it on the test thread and poll for results written there or by other threads. addMember
 * and front talk to the media server over HTTP, acting as another member's client or standing in
 * front of the server.
 */
package cn.rongcloud.rtc;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;

import cn.rongcloud.rtc.callback.JoinRoomUICallBack;
import cn.rongcloud.rtc.callback.RongRTCResultUICallBack;
import cn.rongcloud.rtc.events.RongRTCEventsListener;
import cn.rongcloud.rtc.room.RongRTCRoom;
import cn.rongcloud.rtc.stream.remote.RongRTCAVInputStream;
import cn.rongcloud.rtc.user.RongRTCRemoteUser;

import com.sun.net.httpserver.HttpServer;

import io.rong.imlib.IMLibRTCClient;
import io.rong.imlib.IRongCallback;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.RTCUser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import mediaserver.MediaServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Joins the library as the program does: media server stand-in on 127.0.0.1 named by the VoIP
 * info, the module loaded by the IM stand-in's host side, "alice" signed in. Each test class runs
 * in a JVM of its own (surefire reuseForks=false), so the library's singletons start clean.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class RtcTestBase {
    /**
     * The room id used by every join, message and data call in these tests.
     */
    protected static final String ROOM = "room1";
    /**
     * Static, so one server serves every test in the class, and all URIs are built from its url().
     */
    protected static MediaServer server;
    /**
     * The Robolectric application, used to grant or deny runtime permissions.
     */
    protected Application app;
    /** What the registered events listener heard, one line a call, e.g. "onUserLeft bob". */
    protected final List<String> events = new CopyOnWriteArrayList<>();

    @Before
    public void setUpHost() {
        // The server is started only on the first test and is kept for the rest of the JVM.
        if (server == null) {
            server = new MediaServer();
            server.start();
        }
        app = RuntimeEnvironment.getApplication();
        // Joining checks these permissions, so tests revoke one only to check a refusal.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
        RongIMClient.init(app, "test-app-key");
        IMLibRTCClient.getInstance().setVoIPInfo(voipInfo(server.url()));
        RongIMClient.signIn("alice");
        // A new recorder is registered per test, so each test's events list starts empty.
        CenterManager.getInstance().registerEventsListener(new EventsRecorder());
    }

    @After
    public void leaveRoom() throws Exception {
        // Quits only if a room is still held. The outcome is not checked, since cleanup must not
        // fail the test.
        if (CenterManager.getInstance().getRongRTCRoom() != null) {
            Result quit = new Result();
            CenterManager.getInstance().quitRoom(ROOM, quit);
            quit.await();
        }
        // Runs any callbacks still posted so they do not leak into the next test.
        idle();
    }

    protected static String voipInfo(String mediaServer) {
        // The VoIP info JSON with a single call engine of type 4 whose mediaServer is the given
        // URL.
        return "{\"callEngine\":[{\"engineType\":4,\"mediaServer\":\"" + mediaServer + "\",\"maxStreamCount\":30}]}";
    }

    /** Runs what is posted to the main looper. */
    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds (10 s at most). */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        // 10000 ms from now. Past this deadline the loop fails the test instead of spinning.
        long deadline = System.currentTimeMillis() + 10000;
        while (true) {
            // The looper is drained before each check, so results posted there are visible to the
            // condition.
            idle();
            if (condition.call()) {
                return;
            }
            // Checked only after a false condition, so a condition that holds late still passes.
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            // A short pause lets work on other threads go on between polls.
            Thread.sleep(10);
        }
    }

    /**
     * Makes userId a member of ROOM that published audio and video (and, with tiny, a small
     * video) to the media server and wrote them as its "uris" data, as that member's own client
     * would; then signs back in as alice. Returns the server's publish list.
     */
    protected static JSONArray addMember(String userId, boolean tiny) throws Exception {
        // The IM join and the data write below are done while signed in as this member, so they
        // are his.
        RongIMClient.signIn(userId);
        // A one-slot array lets the callback set a value the lambda can read. null means still
        // waiting, and "" stands for an error.
        final String[] token = new String[1];
        IMLibRTCClient.getInstance().joinRTCRoomAndGetData(ROOM, new IRongCallback.IRTCJoinRoomCallback() {
            @Override
            public void onSuccess(List<RTCUser> users, String voIPKey) {
                token[0] = voIPKey;
            }

            @Override
            public void onError(RongIMClient.ErrorCode errorCode) {
                token[0] = "";
            }
        });
        waitFor(() -> token[0] != null);
        // For example, "bob_" + RONG_TAG gives the msid shared by both tracks.
        String label = userId + "_" + CenterManager.RONG_TAG;
        // An offer with one audio and one video section, each tagged with the label's msid. With
        // tiny, an extra msid line with a "_tiny" label is added after the video one.
        String sdp = "v=0\r\nm=audio 9 UDP/TLS/RTP/SAVPF 111\r\na=mid:audio\r\na=msid:" + label + " " + label
                + "_audio\r\nm=video 9 UDP/TLS/RTP/SAVPF 96\r\na=mid:video\r\na=msid:" + label + " " + label + "_video\r\n"
                + (tiny ? "a=msid:" + label + "_tiny " + label + "_video_tiny\r\n" : "");
        // An offer with an empty subscribe list, so the exchange only publishes.
        JSONObject body = new JSONObject().put("sdp", new JSONObject().put("type", "offer").put("sdp", sdp))
                .put("subscribeList", new JSONArray());
        // The server's reply lists what was published, and that list is stored unchanged as the
        // member's "uris" data.
        JSONArray published = new JSONObject(post("/exchange", token[0], body.toString())).getJSONArray("publishList");
        final boolean[] stored = new boolean[1];
        IMLibRTCClient.getInstance().rtcPutInnerDatum(ROOM, 2, "uris", published.toString(), null, null,
                new RongIMClient.OperationCallback() {
                    @Override
                    public void onSuccess() {
                        stored[0] = true;
                    }

                    @Override
                    public void onError(RongIMClient.ErrorCode errorCode) {
                    }
                });
        // If the write fails, stored stays false and this wait fails the test on timeout.
        waitFor(() -> stored[0]);
        // alice is signed back in, so later calls are made as the local user again.
        RongIMClient.signIn("alice");
        return published;
    }

    /** Posts a body to the media server stand-in with the headers a client sends. */
    protected static String post(String path, String token, String body) throws Exception {
        // RoomId is always ROOM, whatever room the caller has in mind.
        HttpURLConnection connection = (HttpURLConnection) new URL(server.url() + path).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("App-Key", "test-app-key");
        connection.setRequestProperty("Token", token);
        connection.setRequestProperty("RoomId", ROOM);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = connection.getInputStream()) {
            // getInputStream throws for an error status, so a failed request ends the calling
            // test.
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Starts a media server on 127.0.0.1, named by the VoIP info, that answers the requests to
     * path with answer and hands the others on to the stand-in.
     */
    protected static HttpServer front(String path, String answer) throws Exception {
        // Port 0 picks any free port, and the chosen port is read back below.
        HttpServer front = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        front.createContext("/", exchange -> {
            String uri = exchange.getRequestURI().getPath();
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String text;
            try {
                // An exact path match gets the canned answer. Any other path is posted to the real
                // server with the incoming Token header and the same body.
                text = uri.equals(path) ? answer : post(uri, exchange.getRequestHeaders().getFirst("Token"), body);
            } catch (Exception e) {
                // The handler may throw only IOException, so other failures are wrapped.
                throw new IOException(e);
            }
            byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
            // Every reply, canned or forwarded, goes out with status 200 and its exact length.
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        front.start();
        // Later joins reach this server instead of the media server. The caller owns the returned
        // server and stops it.
        IMLibRTCClient.getInstance().setVoIPInfo(voipInfo("http://127.0.0.1:" + front.getAddress().getPort()));
        return front;
    }

    protected RongRTCRoom join() throws Exception {
        JoinResult joined = new JoinResult();
        CenterManager.getInstance().joinRoom(ROOM, joined);
        // Returns the room on success and null once the join has failed.
        return joined.await();
    }

    /** Records each event as its name, the user id or track owner, and its tag or streams. */
    private class EventsRecorder implements RongRTCEventsListener {
        /**
         * For example, an audio stream with the default tag becomes " AUDIO:RongCloudRTC", with
         * one leading space for each stream.
         */
        private String tags(List<RongRTCAVInputStream> streams) {
            StringBuilder tags = new StringBuilder();
            for (RongRTCAVInputStream stream : streams) {
                tags.append(' ').append(stream.getMediaType()).append(':').append(stream.getTag());
            }
            return tags.toString();
        }

        @Override
        public void onRemoteUserPublishResource(RongRTCRemoteUser remoteUser, List<RongRTCAVInputStream> publishResource) {
            events.add("onRemoteUserPublishResource " + remoteUser.getUserId() + tags(publishResource));
        }

        @Override
        public void onRemoteUserUnPublishResource(RongRTCRemoteUser remoteUser, List<RongRTCAVInputStream> unPublishResource) {
            events.add("onRemoteUserUnPublishResource " + remoteUser.getUserId() + tags(unPublishResource));
        }

        @Override
        public void onRemoteUserAudioStreamMute(RongRTCRemoteUser remoteUser, RongRTCAVInputStream avInputStream, boolean mute) {
            events.add("onRemoteUserAudioStreamMute " + remoteUser.getUserId() + " " + mute);
        }

        @Override
        public void onRemoteUserVideoStreamEnabled(RongRTCRemoteUser remoteUser, RongRTCAVInputStream avInputStream, boolean enable) {
            events.add("onRemoteUserVideoStreamEnabled " + remoteUser.getUserId() + " " + enable);
        }

        @Override
        public void onUserJoined(RongRTCRemoteUser remoteUser) {
            events.add("onUserJoined " + remoteUser.getUserId());
        }

        @Override
        public void onUserLeft(RongRTCRemoteUser remoteUser) {
            events.add("onUserLeft " + remoteUser.getUserId());
        }

        @Override
        public void onUserOffline(RongRTCRemoteUser remoteUser) {
            events.add("onUserOffline " + remoteUser.getUserId());
        }

        @Override
        public void onLeaveRoom() {
            events.add("onLeaveRoom");
        }

        @Override
        public void onVideoTrackAdd(String userId, String tag) {
            events.add("onVideoTrackAdd " + userId + " " + tag);
        }

        @Override
        public void onFirstFrameDraw(String userId, String tag) {
            events.add("onFirstFrameDraw " + userId + " " + tag);
        }

        @Override
        public void onReceiveMessage(Message message) {
            events.add("onReceiveMessage " + message.getSenderUserId());
        }
    }

    /** A UI callback that records its outcome. */
    protected static class Result extends RongRTCResultUICallBack {
        /**
         * ok stays null until a callback runs, which is what await() polls for.
         */
        public volatile Boolean ok;
        public volatile RTCErrorCode error;

        @Override
        public void onUiSuccess() {
            ok = true;
        }

        @Override
        public void onUiFailed(RTCErrorCode errorCode) {
            error = errorCode;
            ok = false;
        }

        public boolean await() throws Exception {
            waitFor(() -> ok != null);
            return ok;
        }
    }

    /**
     * Keeps no success flag: a non-null room or error marks the outcome.
     */
    protected static class JoinResult extends JoinRoomUICallBack {
        public volatile RongRTCRoom room;
        public volatile RTCErrorCode error;

        @Override
        public void onUiSuccess(RongRTCRoom rongRTCRoom) {
            room = rongRTCRoom;
        }

        @Override
        public void onUiFailed(RTCErrorCode errorCode) {
            error = errorCode;
        }

        public RongRTCRoom await() throws Exception {
            waitFor(() -> room != null || error != null);
            return room;
        }
    }
}
