/*
 * Covers the library's set-up and the join and quit paths of CenterManager. The test setup's init
 * and sign-in must leave the app key, the default video config, the registered message types, the
 * user and the connection status readable from the manager. Joining must fill the room from the
 * other members' stored "uris" data, and refused joins must report a specific error code for each
 * cause. Quitting with a room id exits both the IM room and the media server, while an empty id
 * only clears local state.
 */
package cn.rongcloud.rtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.text.TextUtils;

import cn.rongcloud.rtc.room.RongRTCRoom;
import cn.rongcloud.rtc.stream.MediaType;
import cn.rongcloud.rtc.stream.remote.RongRTCAVInputStream;

import io.rong.imlib.IMLibRTCClient;
import io.rong.imlib.MessageTag;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.RongIMClient.ConnectionStatusListener.ConnectionStatus;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.MessageContent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class RoomTest extends RtcTestBase {

    @Test
    public void loadingTheModuleReadiesTheLibraryForSignInAndMessages() throws Exception {
        CenterManager manager = CenterManager.getInstance();
        // The app key passed to RongIMClient.init by the test setup.
        assertEquals("test-app-key", manager.getAppKey());
        RongRTCConfig config = manager.getRTCConfig();
        // Default video settings with no config given: 480x640 at 15 fps and a max rate of 500.
        assertEquals(480, config.getVideoWidth());
        assertEquals(640, config.getVideoHeight());
        assertEquals(15, config.getVideoFps());
        assertEquals(500, config.getMaxRate());
        List<String> tags = new ArrayList<>();
        // Each registered content type is read through its MessageTag, and the four RTC types are
        // expected in this order.
        for (Class<? extends MessageContent> type : new RongRTCExtensionModule().getMessageContentList()) {
            tags.add(type.getAnnotation(MessageTag.class).value());
        }
        assertEquals(Arrays.asList("RCRTC:PublishResource", "RCRTC:UnpublishResource", "RCRTC:ModifyResource",
                "RCRTC:RoomUserState"), tags);
        assertEquals("alice", manager.getUserId());
        assertFalse(TextUtils.isEmpty(manager.getToken()));
        assertEquals(ConnectionStatus.CONNECTED, manager.getIMStatus());
        // The manager has to report the status as it changes, and CONNECTED is restored so that
        // the join below is allowed.
        RongIMClient.setConnectionStatus(ConnectionStatus.DISCONNECTED);
        assertEquals(ConnectionStatus.DISCONNECTED, manager.getIMStatus());
        RongIMClient.setConnectionStatus(ConnectionStatus.CONNECTED);

        // The router hands on RTC room messages only; an unknown kind reaches onReceiveMessage.
        assertNotNull(join());
        // A private-conversation message with no content is not a room message, so it must never
        // reach onReceiveMessage.
        RongIMClient.receiveMessage(new Message(Conversation.ConversationType.PRIVATE, ROOM, "carol", null));
        // An unknown message type sent in the room is passed on to the listener under its sender's
        // id.
        RongIMClient.receiveMessage(ROOM, "dave", "RC:TxtMsg", "{}");
        waitFor(() -> events.contains("onReceiveMessage dave"));
        assertFalse(events.contains("onReceiveMessage carol"));
    }

    @Test
    public void joinedRoomHoldsTheOtherMembersFromTheirData() throws Exception {
        JSONArray published = addMember("bob", false);
        RongRTCRoom room = join();
        assertTrue(CenterManager.getInstance().isInRoom());
        assertEquals(Collections.singleton("bob"), room.getRemoteUsers().keySet());
        // The IM members list is in join order: bob was added before alice joined.
        assertEquals(Arrays.asList("bob", "alice"), IMLibRTCClient.getInstance().getMembers(ROOM));
        List<RongRTCAVInputStream> streams = room.getRemoteUser("bob").getRemoteAVStreams();
        assertEquals(2, streams.size());
        // Streams are expected in the same order as the publish list, each keeping its URI and
        // media type and carrying the default tag.
        for (int i = 0; i < published.length(); i++) {
            JSONObject resource = published.getJSONObject(i);
            assertEquals(resource.getString("uri"), streams.get(i).getMediaUrl());
            assertEquals(MediaType.getMediaType(resource.getInt("mediaType")), streams.get(i).getMediaType());
            assertEquals(CenterManager.RONG_TAG, streams.get(i).getTag());
        }
    }

    @Test
    public void joinIsRefusedOfflineWithoutPermissionOrVoIPInfoAndWhenInARoom() throws Exception {
        // Each refusal below checks one precondition at a time, restoring it before the next
        // check.
        RongIMClient.setConnectionStatus(ConnectionStatus.DISCONNECTED);
        assertEquals(RTCErrorCode.RongRTCCodeSignalServerNotConnect, joinError());
        RongIMClient.setConnectionStatus(ConnectionStatus.CONNECTED);
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        assertEquals(RTCErrorCode.RongRTCCodeJoinPermissionDeny, joinError());
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // The refused joins have not entered the IM room.
        assertTrue(IMLibRTCClient.getInstance().getMembers(ROOM).isEmpty());

        IMLibRTCClient.getInstance().setVoIPInfo("");
        assertEquals(RTCErrorCode.RongRTCCodeVoIPpNotAvailable, joinError());
        // The looper is drained before checking that a refused join left no room behind.
        idle();
        assertNull(CenterManager.getInstance().getRongRTCRoom());

        IMLibRTCClient.getInstance().setVoIPInfo(voipInfo(server.url()));
        assertNotNull(join());
        // A second join while already in a room is refused.
        assertEquals(RTCErrorCode.RongRTCCodeJoinRepeatedRoom, joinError());
    }

    @Test
    public void leavingReleasesTheRoomAndExitsImAndMediaServer() throws Exception {
        join();
        int before = server.requests().size();
        Result quit = new Result();
        CenterManager.getInstance().quitRoom(ROOM, quit);
        assertTrue(quit.await());
        assertNull(CenterManager.getInstance().getRongRTCRoom());
        assertFalse(CenterManager.getInstance().isInRoom());
        assertFalse(IMLibRTCClient.getInstance().getMembers(ROOM).contains("alice"));
        List<String> requests = new ArrayList<>(server.requests());
        // Leaving adds exactly one media-server request, and its logged line starts with "/exit ".
        assertEquals(before + 1, requests.size());
        assertTrue(requests.get(before).startsWith("/exit "));
    }

    @Test
    public void leavingWithoutRoomIdOnlyReleasesLocally() throws Exception {
        join();
        int before = server.requests().size();
        Result quit = new Result();
        // With an empty room id, the room is released locally with no media-server request and
        // alice stays in the IM room.
        CenterManager.getInstance().quitRoom("", quit);
        assertTrue(quit.await());
        assertNull(CenterManager.getInstance().getRongRTCRoom());
        assertEquals(before, server.requests().size());
        assertTrue(IMLibRTCClient.getInstance().getMembers(ROOM).contains("alice"));
    }

    /**
     * Joins and expects failure: await() must return no room, and the error code is returned.
     */
    private RTCErrorCode joinError() throws Exception {
        JoinResult joined = new JoinResult();
        CenterManager.getInstance().joinRoom(ROOM, joined);
        assertNull(joined.await());
        return joined.error;
    }
}
