/*
 * Exercises publishing, unpublishing and muting of local streams against the test media server and
 * the IM side. Each operation is checked against up to three records: alice's uris user data in
 * the room, the resource message sent last or just before it, and the offer of the last exchange.
 * publishDefault fills in the expected audio and video URLs. Tests that only call join() build
 * their URLs themselves. Both resources helpers reduce entries to sorted "uri state" strings, so
 * lists from JSON and from decoded messages compare equal.
 */
package cn.rongcloud.rtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;
import android.os.Looper;

import cn.rongcloud.rtc.engine.report.StatusReport;
import cn.rongcloud.rtc.events.RongRTCStatusReportListener;
import cn.rongcloud.rtc.proxy.message.ModifyResourceMessage;
import cn.rongcloud.rtc.proxy.message.PublishResourceMessage;
import cn.rongcloud.rtc.proxy.message.UnPublishResourceMessage;
import cn.rongcloud.rtc.proxy.message.messagebeans.MediaResourceInfo;
import cn.rongcloud.rtc.room.RongRTCRoom;
import cn.rongcloud.rtc.stream.MediaType;
import cn.rongcloud.rtc.stream.RongRTCPubSubClient;
import cn.rongcloud.rtc.stream.local.RongRTCAVOutputStream;
import cn.rongcloud.rtc.stream.local.RongRTCCapture;
import cn.rongcloud.rtc.user.RongRTCLocalUser;
import cn.rongcloud.rtc.user.RongRTCRemoteUser;

import com.sun.net.httpserver.HttpServer;

import io.rong.imlib.IMLibRTCClient;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.MessageContent;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class PublishTest extends RtcTestBase {
    /**
     * Expected URLs of the default streams: the server URL, the room, the stream id
     * alice_RongCloudRTC and the kind. They are set only by publishDefault.
     */
    private String audio;
    private String video;

    /** Joins, starts the camera and publishes the default streams; returns alice. */
    private RongRTCLocalUser publishDefault() throws Exception {
        join();
        audio = server.url() + "/" + ROOM + "/alice_RongCloudRTC/audio";
        video = server.url() + "/" + ROOM + "/alice_RongCloudRTC/video";
        RongRTCCapture.getInstance().startCameraCapture();
        RongRTCLocalUser alice = CenterManager.getInstance().getLocalUser();
        Result published = new Result();
        alice.publishDefaultAVStream(published);
        assertTrue(published.await());
        return alice;
    }

    /** "uri state" of each resource of a "uris" datum, sorted. */
    private static List<String> resources(String json) throws Exception {
        List<String> resources = new ArrayList<>();
        // The uris user data is a JSON array of resources, each with a uri and a state.
        JSONArray array = new JSONArray(json);
        for (int i = 0; i < array.length(); i++) {
            JSONObject resource = array.getJSONObject(i);
            resources.add(resource.getString("uri") + " " + resource.getInt("state"));
        }
        // Sorting removes order from the comparison; both overloads sort the same way.
        Collections.sort(resources);
        return resources;
    }

    private static List<String> resources(List<MediaResourceInfo> infos) {
        List<String> resources = new ArrayList<>();
        for (MediaResourceInfo info : infos) {
            // getValue gives the number stored as state, so both overloads produce the same
            // strings.
            resources.add(info.getUri() + " " + info.getResourceState().getValue());
        }
        Collections.sort(resources);
        return resources;
    }

    private static String userUris() {
        return IMLibRTCClient.getInstance().getUserData(ROOM, "alice").get("uris");
    }

    private static MessageContent lastMessage() {
        return message(1);
    }

    /** The message sent n-th from the end (1: the last). */
    private static MessageContent message(int n) {
        List<Message> messages = IMLibRTCClient.getInstance().getSentMessages(ROOM);
        // n = 1 gives the last message and n = 2 the one before it; with fewer than n messages the
        // index is out of range.
        return messages.get(messages.size() - n).getContent();
    }

    /** The offer of the last exchange the media server got. */
    private static String lastOffer() throws Exception {
        String last = null;
        for (String request : server.requests()) {
            if (request.startsWith("/exchange ")) {
                // Requests are logged as the path, a space and the body, so this leaves the JSON
                // body.
                last = request.substring("/exchange ".length());
            }
        }
        // Only the last exchange is read; its offer text sits under sdp.sdp.
        return new JSONObject(last).getJSONObject("sdp").getString("sdp");
    }

    @Test
    public void publishesTheDefaultStreams() throws Exception {
        RongRTCLocalUser alice = publishDefault();
        assertEquals(video, alice.getDefaultVideoStream().getMediaUrl());
        assertEquals(audio, alice.getDefaultAudioStream().getMediaUrl());
        List<String> published = Arrays.asList(audio + " 0", video + " 0");
        // The default streams appear both in the user data and in the publish message, each with
        // state 0.
        assertEquals(published, resources(userUris()));
        assertEquals(published, resources(((PublishResourceMessage) lastMessage()).getPublishResource()));
    }

    @Test
    public void refusesThreeStreamsOrTwoOfOneType() throws Exception {
        join();
        RongRTCLocalUser alice = CenterManager.getInstance().getLocalUser();
        RongRTCAVOutputStream screen = new RongRTCAVOutputStream(MediaType.VIDEO, "screen");
        // Publishing the same stream a second time also succeeds.
        for (int i = 0; i < 2; i++) {
            Result published = new Result();
            alice.publishAVStream(screen, published);
            assertTrue(published.await());
        }
        // The defaults and the screen, published twice, make three.
        Result three = new Result();
        alice.publishDefaultAVStream(three);
        assertFalse(three.await());
        // The refusal comes back through the callback with RongRTCCodeParameterError.
        assertEquals(RTCErrorCode.RongRTCCodeParameterError, three.error);
        Result twoVideos = new Result();
        // Two video streams in one request are refused the same way; the default video is not
        // published here, since the default publish just failed.
        RongRTCPubSubClient.getInstance().publishResource(Arrays.asList(alice.getDefaultVideoStream(),
                new RongRTCAVOutputStream(MediaType.VIDEO, "other")), twoVideos);
        assertFalse(twoVideos.await());
        assertEquals(RTCErrorCode.RongRTCCodeParameterError, twoVideos.error);

        // Unpublished, the screen is no longer one of the streams.
        Result unpublished = new Result();
        alice.unPublishAVStream(screen, unpublished);
        assertTrue(unpublished.await());
        Result defaults = new Result();
        alice.publishDefaultAVStream(defaults);
        assertTrue(defaults.await());
    }

    @Test
    public void publishesACustomVideoStreamUpToTheMaxCountAndUnpublishesIt() throws Exception {
        // Same VoIP info with maxStreamCount 1. The replace works only while voipInfo writes
        // exactly "maxStreamCount":30.
        IMLibRTCClient.getInstance().setVoIPInfo(voipInfo(server.url()).replace("\"maxStreamCount\":30", "\"maxStreamCount\":1"));
        RongRTCLocalUser alice = publishDefault();
        RongRTCAVOutputStream screen = new RongRTCAVOutputStream(MediaType.VIDEO, "screen");
        Result published = new Result();
        alice.publishAVStream(screen, published);
        assertTrue(published.await());
        // The offer names the new stream with msid alice_screen and track id alice_screen_video.
        assertTrue(lastOffer().contains("a=msid:alice_screen alice_screen_video"));
        String url = server.url() + "/" + ROOM + "/alice_screen/video";
        assertEquals(url, screen.getMediaUrl());
        // The custom stream joins the defaults in the user data, with its URL built like theirs
        // from its stream id.
        assertEquals(Arrays.asList(audio + " 0", video + " 0", url + " 0"), resources(userUris()));

        // The connection holds more streams than the max count of 1: a refusal, and nothing else.
        Result refused = new Result();
        alice.publishAVStream(new RongRTCAVOutputStream(MediaType.VIDEO, "other"), refused);
        assertFalse(refused.await());
        assertEquals(RTCErrorCode.RongRTCCodePublishStreamsHasReachedMaxCount, refused.error);

        Result unpublished = new Result();
        alice.unPublishAVStream(screen, unpublished);
        assertTrue(unpublished.await());
        // The refused callback stays failed; the unpublish does not complete it later.
        assertFalse(refused.ok);
        // Neither the unpublished screen nor the refused stream is left in the offer.
        assertFalse(lastOffer().contains("alice_screen") || lastOffer().contains("alice_other"));
        assertEquals(Arrays.asList(audio + " 0", video + " 0"), resources(userUris()));
    }

    @Test
    public void sendsTheTextureFramesOfACustomStream() throws Exception {
        // bob is added before alice joins so that room.getRemoteUser finds him and his streams can
        // be subscribed.
        addMember("bob", false);
        RongRTCRoom room = join();
        AtomicReference<StatusReport> stats = new AtomicReference<>();
        CenterManager.getInstance().registerStatusReportListener(new RongRTCStatusReportListener() {
            @Override
            public void onAudioReceivedLevel(HashMap<String, String> audioLevel) {
            }

            @Override
            public void onAudioInputLevel(String audioLevel) {
            }

            @Override
            public void onConnectionStats(StatusReport statusReport) {
                stats.set(statusReport);
            }
        });
        RongRTCAVOutputStream screen = new RongRTCAVOutputStream(MediaType.VIDEO, "screen");
        Result published = new Result();
        CenterManager.getInstance().getLocalUser().publishAVStream(screen, published);
        assertTrue(published.await());
        for (int i = 0; i < 3; i++) {
            // Three frames are sent; the packet check below expects exactly three for this track.
            screen.sendTextureFrame(720, 1280, 3, new float[16], 0, i);
        }
        // Statistics start with the first remote stream and come each second (of the looper clock).
        RongRTCRemoteUser bob = room.getRemoteUser("bob");
        Result subscribed = new Result();
        bob.subscribeAvStream(bob.getRemoteAVStreams(), subscribed);
        assertTrue(subscribed.await());
        waitFor(() -> {
            // Each poll advances the looper clock by one second, so the periodic report fires
            // without real waiting.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            return stats.get() != null && stats.get().statusVideoSends.containsKey("alice_screen_video");
        });
        // alice_screen_video is the screen stream's track id, the same one the offer names.
        assertEquals(3, stats.get().statusVideoSends.get("alice_screen_video").packets);
    }

    @Test
    public void failsWithAnAnswerCodeOfNoHandledGroup() throws Exception {
        // The front answers exchanges with result code 40002, which no code group the library
        // handles covers, so the publish ends with RongRTCCodeInternalError.
        HttpServer front = front("/exchange", "{\"resultCode\":\"40002\"}");
        try {
            join();
            Result published = new Result();
            CenterManager.getInstance().getLocalUser().publishDefaultAVStream(published);
            assertFalse(published.await());
            assertEquals(RTCErrorCode.RongRTCCodeInternalError, published.error);
        } finally {
            // The front is stopped in finally, so its port is released even when an assertion
            // fails.
            front.stop(0);
        }
    }

    @Test
    public void unpublishes() throws Exception {
        RongRTCLocalUser alice = publishDefault();
        Result audioOff = new Result();
        alice.unPublishAVStream(alice.getDefaultAudioStream(), audioOff);
        assertTrue(audioOff.await());
        // The audio track has left the offer, while video stays in the user data.
        assertFalse(lastOffer().contains("a=msid:alice_RongCloudRTC alice_RongCloudRTC_audio"));
        assertEquals(Collections.singletonList(video + " 0"), resources(userUris()));
        // The unpublish message lists only the removed stream, with state 0.
        assertEquals(Collections.singletonList(audio + " 0"),
                resources(((UnPublishResourceMessage) lastMessage()).getUnPublishResource()));

        Result allOff = new Result();
        alice.unPublishDefaultAVStream(allOff);
        assertTrue(allOff.await());
        assertFalse(lastOffer().contains("a=msid:"));
        // With nothing published, the user data is an empty JSON array rather than missing.
        assertEquals("[]", userUris());
        // unPublishDefaultAVStream names both default streams in its message, audio included,
        // although audio was already unpublished.
        assertEquals(Arrays.asList(audio + " 0", video + " 0"),
                resources(((UnPublishResourceMessage) lastMessage()).getUnPublishResource()));
    }

    @Test
    public void mutesAndUnmutes() throws Exception {
        publishDefault();
        RongRTCCapture capture = RongRTCCapture.getInstance();
        capture.muteLocalVideo(true);
        capture.muteMicrophone(true);
        List<String> muted = Arrays.asList(audio + " 1", video + " 1");
        // The user data reaches state 1 for both streams only after some delay, so the test waits
        // for it.
        waitFor(() -> muted.equals(resources(userUris())));
        // Each mute sends its own modify message in call order: video second to last and audio
        // last.
        assertEquals(Collections.singletonList(video + " 1"),
                resources(((ModifyResourceMessage) message(2)).getModifyResource()));
        assertEquals(Collections.singletonList(audio + " 1"),
                resources(((ModifyResourceMessage) lastMessage()).getModifyResource()));

        capture.muteLocalVideo(false);
        capture.muteMicrophone(false);
        List<String> normal = Arrays.asList(audio + " 0", video + " 0");
        waitFor(() -> normal.equals(resources(userUris())));
        // Only the last message is checked: the unmuted microphone, carrying state 0.
        assertEquals(Collections.singletonList(audio + " 0"),
                resources(((ModifyResourceMessage) lastMessage()).getModifyResource()));

        capture.setEnableSpeakerphone(true);
        // The speakerphone setting is read back from the system AudioManager.
        assertTrue(((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).isSpeakerphoneOn());
    }

    @Test
    public void publishesAMutedMicrophoneAsDisabled() throws Exception {
        join();
        // Nothing is published yet, so muting sends nothing.
        RongRTCCapture.getInstance().muteMicrophone(true);
        Result published = new Result();
        CenterManager.getInstance().getLocalUser().publishDefaultAVStream(published);
        assertTrue(published.await());
        // Only the audio resource is published here, and it carries state 1 from the start.
        String muted = server.url() + "/" + ROOM + "/alice_RongCloudRTC/audio 1";
        assertEquals(Collections.singletonList(muted), resources(userUris()));
        // Exactly one message was sent in the room, so muting before the publish sent no modify
        // message.
        assertEquals(1, IMLibRTCClient.getInstance().getSentMessages(ROOM).size());
        assertEquals(Collections.singletonList(muted),
                resources(((PublishResourceMessage) lastMessage()).getPublishResource()));
    }
}
