/*
 * Subscribes and unsubscribes a remote member's streams through RongRTCRemoteUser, checking both
 * the stream states and the subscribeList the SDK sent to the test media server.
 * lastSubscribeList() reads that list from the last recorded /exchange request, which carries the
 * whole current list. Track and frame events arrive asynchronously, so tests wait for them in the
 * shared events list. subscribed() prepares a member and subscribes all of its streams, stream()
 * picks one stream by media type, and count() counts how often an event was recorded.
 */
package cn.rongcloud.rtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cn.rongcloud.rtc.stream.MediaType;
import cn.rongcloud.rtc.stream.RongRTCAVInputStreamState;
import cn.rongcloud.rtc.stream.remote.RongRTCAVInputStream;
import cn.rongcloud.rtc.user.RongRTCRemoteUser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/**
 * The media server keeps what each member published for the whole class, so each test has a
 * member of its own.
 */
public class SubscribeTest extends RtcTestBase {

    /** Makes the member, joins as alice and subscribes all the member's streams. */
    private RongRTCRemoteUser subscribed(String userId, boolean tiny) throws Exception {
        // The tiny flag is passed to addMember unchanged; only the normal and tiny switching test
        // passes true.
        addMember(userId, tiny);
        RongRTCRemoteUser member = join().getRemoteUser(userId);
        // Each member is expected to publish exactly one audio and one video stream, which
        // stream() relies on to find both types.
        assertEquals(2, member.getRemoteAVStreams().size());
        Result subscribed = new Result();
        member.subscribeAvStream(member.getRemoteAVStreams(), subscribed);
        assertTrue(subscribed.await());
        return member;
    }

    private static RongRTCAVInputStream stream(RongRTCRemoteUser user, MediaType type) {
        for (RongRTCAVInputStream stream : user.getRemoteAVStreams()) {
            if (stream.getMediaType() == type) {
                return stream;
            }
        }
        // Failing with an AssertionError names the missing type, instead of letting the caller hit
        // a null stream later.
        throw new AssertionError("no " + type);
    }

    /** "uri" or "uri simulcast" of each entry of the last exchange's subscribe list, sorted. */
    private static List<String> lastSubscribeList() throws Exception {
        // last stays null when no exchange was recorded, and the JSON parse below then throws and
        // fails the test.
        String last = null;
        for (String request : server.requests()) {
            // Requests are recorded as path, space, body; the loop keeps overwriting last, so the
            // final exchange wins.
            if (request.startsWith("/exchange ")) {
                last = request.substring("/exchange ".length());
            }
        }
        JSONArray list = new JSONObject(last).getJSONArray("subscribeList");
        List<String> entries = new ArrayList<>();
        for (int i = 0; i < list.length(); i++) {
            JSONObject entry = list.getJSONObject(i);
            // Gives, for example, "<url>/audio" for an entry without simulcast and "<url>/video 2"
            // for one with simulcast 2.
            entries.add(entry.getString("uri") + (entry.has("simulcast") ? " " + entry.getInt("simulcast") : ""));
        }
        // Sorting makes the comparison independent of the order the SDK listed streams in; "audio"
        // sorts before "video".
        Collections.sort(entries);
        return entries;
    }

    private int count(String event) {
        return Collections.frequency(events, event);
    }

    @Test
    public void subscribesAnotherMembersStreams() throws Exception {
        addMember("bob", false);
        RongRTCRemoteUser bob = join().getRemoteUser("bob");
        RongRTCAVInputStream video = stream(bob, MediaType.VIDEO);
        // The view is attached before subscribing; the test then waits for onFirstFrameDraw on
        // that stream.
        video.setRongRTCVideoView(CenterManager.getInstance().createVideoView(app));
        Result subscribed = new Result();
        bob.subscribeAvStream(bob.getRemoteAVStreams(), subscribed);
        assertTrue(subscribed.await());
        for (RongRTCAVInputStream stream : bob.getRemoteAVStreams()) {
            assertEquals(RongRTCAVInputStreamState.SUBSCRIBED, stream.getAVInputStreamState());
        }
        String url = server.url() + "/" + ROOM + "/bob_RongCloudRTC/";
        // A default subscription sends the video with simulcast 2, the same value the switch test
        // sees after exchangeStreamToTinyStream, while normal video is sent as 1.
        assertEquals(List.of(url + "audio", url + "video 2"), lastSubscribeList());
        waitFor(() -> events.contains("onVideoTrackAdd bob RongCloudRTC"));
        waitFor(() -> events.contains("onFirstFrameDraw bob RongCloudRTC"));
    }

    @Test
    public void unsubscribes() throws Exception {
        RongRTCRemoteUser carol = subscribed("carol", false);
        RongRTCAVInputStream audio = stream(carol, MediaType.AUDIO);
        RongRTCAVInputStream video = stream(carol, MediaType.VIDEO);
        Result unsubscribed = new Result();
        // Only the video stream is unsubscribed; audio must stay subscribed.
        carol.unSubscribeAVStream(Collections.singletonList(video), unsubscribed);
        assertTrue(unsubscribed.await());
        // An unsubscribed stream goes back to INIT, not to some separate unsubscribed state.
        assertEquals(RongRTCAVInputStreamState.INIT, video.getAVInputStreamState());
        assertEquals(RongRTCAVInputStreamState.SUBSCRIBED, audio.getAVInputStreamState());
        // The new exchange lists only the audio stream, without a simulcast value, under its media
        // URL.
        assertEquals(List.of(audio.getMediaUrl()), lastSubscribeList());
    }

    @Test
    public void refusesEmptyListsAndCallsOutsideTheRoom() throws Exception {
        RongRTCRemoteUser erin = subscribed("erin", false);
        Result subscribeNone = new Result();
        // An empty list is refused with a parameter error, both for subscribe and for unsubscribe.
        erin.subscribeAvStream(new ArrayList<>(), subscribeNone);
        assertFalse(subscribeNone.await());
        assertEquals(RTCErrorCode.RongRTCCodeParameterError, subscribeNone.error);
        Result unsubscribeNone = new Result();
        erin.unSubscribeAVStream(new ArrayList<>(), unsubscribeNone);
        assertFalse(unsubscribeNone.await());
        assertEquals(RTCErrorCode.RongRTCCodeParameterError, unsubscribeNone.error);

        Result quit = new Result();
        // After quitting, the old remote user object still exists, but its calls now fail with
        // RongRTCCodeNotInRoom.
        CenterManager.getInstance().quitRoom(ROOM, quit);
        assertTrue(quit.await());
        Result outside = new Result();
        erin.unSubscribeAVStream(erin.getRemoteAVStreams(), outside);
        assertFalse(outside.await());
        assertEquals(RTCErrorCode.RongRTCCodeNotInRoom, outside.error);
    }

    @Test
    public void switchesBetweenNormalAndTinyVideo() throws Exception {
        RongRTCRemoteUser dave = subscribed("dave", true);
        String url = server.url() + "/" + ROOM + "/dave_RongCloudRTC/";
        String added = "onVideoTrackAdd dave RongCloudRTC";
        // The first subscription adds the video track once; each switch below adds it again, so
        // the count goes 1, 2, 3.
        waitFor(() -> count(added) == 1);

        Result normal = new Result();
        // Switching sends a fresh exchange with the same audio entry and the video entry's
        // simulcast changed to 1.
        dave.exchangeStreamToNormalStream(normal);
        assertTrue(normal.await());
        assertEquals(List.of(url + "audio", url + "video 1"), lastSubscribeList());
        // The answer now names the normal track instead of the tiny one.
        waitFor(() -> count(added) == 2);

        Result tiny = new Result();
        // Switching back to tiny sends simulcast 2 again and adds the track a third time.
        dave.exchangeStreamToTinyStream(tiny);
        assertTrue(tiny.await());
        assertEquals(List.of(url + "audio", url + "video 2"), lastSubscribeList());
        waitFor(() -> count(added) == 3);
    }
}
