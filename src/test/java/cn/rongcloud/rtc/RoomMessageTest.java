/*
 * Feeds RTC room messages into the IM client as if remote users sent them, and checks how the
 * joined room reacts. Publish, modify and unpublish messages change the sender's remote streams
 * and fire the matching listener events. Member-state messages announce members who join, leave or
 * go offline. Messages that arrive before the join are held: only publishes for this room are
 * replayed once the join completes. The helpers build the JSON bodies, and each URI is derived
 * from the server URL, the room, the user, the tag and the media type.
 */
package cn.rongcloud.rtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cn.rongcloud.rtc.room.RongRTCRoom;
import cn.rongcloud.rtc.stream.ResourceState;
import cn.rongcloud.rtc.user.RongRTCRemoteUser;

import io.rong.imlib.RongIMClient;

import java.util.Collections;

import org.junit.Test;

public class RoomMessageTest extends RtcTestBase {
    /**
     * Type names of the IM messages that the room routes as RTC messages.
     */
    private static final String PUBLISH = "RCRTC:PublishResource";
    private static final String USER_STATE = "RCRTC:RoomUserState";

    @Test
    public void resourceMessagesChangeTheSendersStreams() throws Exception {
        addMember("bob", false);
        RongRTCRoom room = join();
        // carol is not in the room's member data, yet a publish from her has to create a remote
        // user with one audio stream.
        RongIMClient.receiveMessage(ROOM, "carol", PUBLISH, uris(resource("carol", "RongCloudRTC", 0, 0)));
        waitFor(() -> events.contains("onRemoteUserPublishResource carol AUDIO:RongCloudRTC"));
        assertEquals(1, room.getRemoteUser("carol").getRemoteAVStreams().size());

        RongRTCRemoteUser bob = room.getRemoteUser("bob");
        // bob starts with the audio and video from addMember, so publishing a "screen" video
        // brings his total to three.
        RongIMClient.receiveMessage(ROOM, "bob", PUBLISH, uris(resource("bob", "screen", 1, 0)));
        waitFor(() -> events.contains("onRemoteUserPublishResource bob VIDEO:screen"));
        assertEquals(3, bob.getRemoteAVStreams().size());

        // Setting state 1 on both of bob's default resources should report the audio as muted and
        // the video as disabled. The test waits on the video event and then checks the audio one.
        RongIMClient.receiveMessage(ROOM, "bob", "RCRTC:ModifyResource",
                uris(resource("bob", "RongCloudRTC", 0, 1) + "," + resource("bob", "RongCloudRTC", 1, 1)));
        waitFor(() -> events.contains("onRemoteUserVideoStreamEnabled bob false"));
        assertTrue(events.contains("onRemoteUserAudioStreamMute bob true"));
        assertEquals(ResourceState.DISABLED, bob.getInputStream(uri("bob", "RongCloudRTC", 0)).getResourceState());

        // Unpublishing "screen" removes that stream, bringing bob back to two streams and leaving
        // no input stream under its URI.
        RongIMClient.receiveMessage(ROOM, "bob", "RCRTC:UnpublishResource", uris(resource("bob", "screen", 1, 0)));
        waitFor(() -> events.contains("onRemoteUserUnPublishResource bob VIDEO:screen"));
        assertEquals(2, bob.getRemoteAVStreams().size());
        assertNull(bob.getInputStream(uri("bob", "screen", 1)));
    }

    @Test
    public void memberStateMessagesAnnounceAndRemoveMembers() throws Exception {
        addMember("bob", false);
        addMember("carol", false);
        RongRTCRoom room = join();
        // Going by the expected events, state 0 announces a join, 1 a departure and 2 going
        // offline. The check at the end expects dave to be missing from the map as well.
        RongIMClient.receiveMessage(ROOM, "dave", USER_STATE, state("dave", 0));
        RongIMClient.receiveMessage(ROOM, "carol", USER_STATE, state("carol", 1));
        RongIMClient.receiveMessage(ROOM, "bob", USER_STATE, state("bob", 2));
        waitFor(() -> events.contains("onUserOffline bob"));
        assertTrue(events.contains("onUserJoined dave"));
        assertTrue(events.contains("onUserLeft carol"));
        assertTrue(room.getRemoteUsers().isEmpty());
    }

    @Test
    public void publishBeforeTheJoinIsReplayedAfterIt() throws Exception {
        // Sent before any join, so no event may fire yet. The message for "room2" must also be
        // ignored after the join.
        RongIMClient.receiveMessage(ROOM, "carol", PUBLISH, uris(resource("carol", "RongCloudRTC", 0, 0)));
        RongIMClient.receiveMessage("room2", "erin", PUBLISH, uris(resource("erin", "RongCloudRTC", 0, 0)));
        RongIMClient.receiveMessage(ROOM, "dave", USER_STATE, state("dave", 0));
        idle();
        assertTrue(events.isEmpty());
        RongRTCRoom room = join();
        assertNotNull(room.getRemoteUser("carol"));
        assertFalse(room.getRemoteUsers().containsKey("erin"));
        // Only the publish of this room is replayed; the member state is dropped.
        assertEquals(Collections.singletonList("onRemoteUserPublishResource carol AUDIO:RongCloudRTC"), events);
    }

    /**
     * For example, uri("bob", "screen", 1) gives server.url() + "/room1/bob_screen/video". A
     * mediaType of 0 gives "/audio", and any other value gives "/video".
     */
    private static String uri(String userId, String tag, int mediaType) {
        return server.url() + "/" + ROOM + "/" + userId + "_" + tag + (mediaType == 0 ? "/audio" : "/video");
    }

    /**
     * The msid is userId_tag, and the entry repeats the tag and state. The URI comes from uri(),
     * so the streams can be found again with getInputStream.
     */
    private static String resource(String userId, String tag, int mediaType, int state) {
        return "{\"msid\":\"" + userId + "_" + tag + "\",\"mediaType\":" + mediaType + ",\"uri\":\""
                + uri(userId, tag, mediaType) + "\",\"tag\":\"" + tag + "\",\"state\":" + state + "}";
    }

    /**
     * Wraps comma-joined resource objects in the {"uris":[...]} body that the resource messages
     * carry.
     */
    private static String uris(String resources) {
        return "{\"uris\":[" + resources + "]}";
    }

    /**
     * Builds a one-user {"users":[...]} body for RCRTC:RoomUserState.
     */
    private static String state(String userId, int state) {
        return "{\"users\":[{\"userId\":\"" + userId + "\",\"state\":" + state + "}]}";
    }
}
