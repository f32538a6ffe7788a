/*
 * Checks that a dropped and restored IM connection makes the room compare the members' current
 * data with what it already holds. Each change should reach the events listener as the matching
 * call. Before joining, the test sets up bob with published media and carol and erin with no
 * "uris" data. While the room is connected, the test changes the membership and data behind its
 * back: carol exits, dave appears with media, erin publishes, and bob marks one resource with
 * state 1. Toggling the connection status then has to produce leave, publish and mute events, and
 * the room's remote-user map has to match the new membership.
 */
package cn.rongcloud.rtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cn.rongcloud.rtc.room.RongRTCRoom;

import io.rong.imlib.IMLibRTCClient;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.RongIMClient.ConnectionStatusListener.ConnectionStatus;

import java.util.Arrays;
import java.util.HashSet;

import org.json.JSONArray;
import org.junit.Test;

public class ReconnectTest extends RtcTestBase {

    @Test
    public void memberSnapshotAfterReconnectReachesTheListener() throws Exception {
        // bob's publish list is kept so that one entry can be edited below and written back as his
        // new "uris" data.
        JSONArray bobs = addMember("bob", false);
        asMember("carol", null);
        asMember("erin", null);
        RongRTCRoom room = join();
        assertEquals(new HashSet<>(Arrays.asList("bob", "carol", "erin")), room.getRemoteUsers().keySet());

        // The exit has to be issued while signed in as carol, so that carol herself is the member
        // removed from the room.
        RongIMClient.signIn("carol");
        IMLibRTCClient.getInstance().exitRTCRoom(ROOM, null);
        asMember("dave", resources("dave"));
        asMember("erin", resources("erin"));
        // bob's first published entry gets state 1, and the mute assertion further down shows this
        // is his audio. The video entry stays at 0, which is why no video-disabled event is
        // expected.
        bobs.getJSONObject(0).put("state", 1);
        asMember("bob", bobs.toString());

        // Going through DISCONNECTED and back to CONNECTED is what makes the room look at the
        // changed membership and data. The test then waits for carol's departure and expects the
        // other events to be recorded by that time.
        RongIMClient.setConnectionStatus(ConnectionStatus.DISCONNECTED);
        RongIMClient.setConnectionStatus(ConnectionStatus.CONNECTED);
        waitFor(() -> events.contains("onUserLeft carol"));
        assertTrue(events.contains("onRemoteUserPublishResource dave AUDIO:RongCloudRTC VIDEO:RongCloudRTC"));
        assertTrue(events.contains("onRemoteUserPublishResource erin AUDIO:RongCloudRTC VIDEO:RongCloudRTC"));
        assertTrue(events.contains("onRemoteUserAudioStreamMute bob true"));
        assertFalse(events.contains("onRemoteUserVideoStreamEnabled bob false"));
        assertEquals(new HashSet<>(Arrays.asList("bob", "dave", "erin")), room.getRemoteUsers().keySet());
        // erin had no streams at the join. The two entries written by resources() give her audio
        // and video.
        assertEquals(2, room.getRemoteUser("erin").getRemoteAVStreams().size());
    }

    /** Joins the room in the IM stand-in as userId with these "uris" data (none when null). */
    private static void asMember(String userId, String uris) {
        // Each step acts as userId, and signing back in as alice restores the identity the rest of
        // the test expects.
        RongIMClient.signIn(userId);
        IMLibRTCClient.getInstance().joinRTCRoomAndGetData(ROOM, null);
        if (uris != null) {
            // Only a non-null list is written, so a member added with null sits in the room with
            // no "uris" data.
            IMLibRTCClient.getInstance().rtcPutInnerDatum(ROOM, 2, "uris", uris, null, null, null);
        }
        RongIMClient.signIn("alice");
    }

    private static String resources(String userId) {
        // Builds a two-entry list, audio (mediaType 0) and video (mediaType 1), both with state 0.
        // For "dave" the URIs end in "/dave_" + RONG_TAG + "/audio" and "/video".
        String label = userId + "_" + CenterManager.RONG_TAG;
        return "[{\"msid\":\"" + label + "\",\"mediaType\":0,\"uri\":\"" + server.url() + "/" + label + "/audio\","
                + "\"state\":0},{\"msid\":\"" + label + "\",\"mediaType\":1,\"uri\":\"" + server.url() + "/" + label
                + "/video\",\"state\":0}]";
    }
}
