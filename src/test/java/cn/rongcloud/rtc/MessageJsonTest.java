/*
 * Checks the JSON form of the room signalling messages, of MediaResourceInfo and of parsed remote
 * users, with no room or server involved. Encoding, decoding and encoding again must give the same
 * text. Missing optional fields get defaults. Entries lacking required data are dropped from
 * lists, or throw when built alone. Whole JSON strings are compared, so the field order the
 * encoders write is part of what is checked.
 */
package cn.rongcloud.rtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cn.rongcloud.rtc.proxy.message.ModifyResourceMessage;
import cn.rongcloud.rtc.proxy.message.PublishResourceMessage;
import cn.rongcloud.rtc.proxy.message.RoomUserStateMessage;
import cn.rongcloud.rtc.proxy.message.UnPublishResourceMessage;
import cn.rongcloud.rtc.proxy.message.messagebeans.MediaResourceInfo;
import cn.rongcloud.rtc.proxy.message.messagebeans.UserState;
import cn.rongcloud.rtc.stream.MediaType;
import cn.rongcloud.rtc.stream.ResourceState;
import cn.rongcloud.rtc.stream.remote.RongRTCAVInputStream;
import cn.rongcloud.rtc.user.RongRTCRemoteUser;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MessageJsonTest {

    /**
     * Turns encode() output into UTF-8 text so whole JSON documents can be compared.
     */
    private static String text(byte[] data) {
        return new String(data, StandardCharsets.UTF_8);
    }

    @Test
    public void resourceMessagesRoundTrip() throws Exception {
        List<MediaResourceInfo> infos = Arrays.asList(
                new MediaResourceInfo(new JSONObject("{\"msid\":\"bob_RongCloudRTC\",\"mediaType\":0,\"uri\":\"u0\",\"tag\":\"RongCloudRTC\"}")),
                new MediaResourceInfo(new JSONObject("{\"msid\":\"bob_cam\",\"mediaType\":1,\"uri\":\"u1\",\"tag\":\"cam\",\"state\":1}")));
        // Encoding writes the fields in a fixed order (msid, mediaType, uri, tag, state) and fills
        // the missing state of the first entry with 0.
        String json = text(new PublishResourceMessage(infos).encode());
        assertEquals("{\"uris\":[{\"msid\":\"bob_RongCloudRTC\",\"mediaType\":0,\"uri\":\"u0\",\"tag\":\"RongCloudRTC\",\"state\":0},"
                + "{\"msid\":\"bob_cam\",\"mediaType\":1,\"uri\":\"u1\",\"tag\":\"cam\",\"state\":1}]}", json);
        byte[] data = json.getBytes(StandardCharsets.UTF_8);

        // The same bytes are read by all three message types, so they share one uris array format;
        // encoding each result again gives the original text.
        List<MediaResourceInfo> published = new PublishResourceMessage(data).getPublishResource();
        assertEquals(json, text(new PublishResourceMessage(published).encode()));
        // State 1 in the second entry decodes to DISABLED.
        assertSame(ResourceState.DISABLED, published.get(1).getResourceState());
        List<MediaResourceInfo> gone = new UnPublishResourceMessage(data).getUnPublishResource();
        assertEquals(json, text(new UnPublishResourceMessage(gone).encode()));
        List<MediaResourceInfo> modified = new ModifyResourceMessage(data).getModifyResource();
        assertEquals(json, text(new ModifyResourceMessage(modified).encode()));

        // An entry without msid is skipped; the others are kept.
        String partly = "{\"uris\":[{\"mediaType\":1},{\"msid\":\"bob_x\",\"mediaType\":1}]}";
        // The entry without msid is dropped rather than failing the whole message, unlike building
        // one MediaResourceInfo from such an object, which throws below.
        List<MediaResourceInfo> kept = new PublishResourceMessage(partly.getBytes(StandardCharsets.UTF_8)).getPublishResource();
        assertEquals(1, kept.size());
        assertEquals("bob_x", kept.get(0).getStreamId());
    }

    @Test
    public void roomUserStateFromJson() {
        // Five users: three valid ones, one with the unknown state 7 and one without userId; the
        // last two are dropped.
        String json = "{\"users\":[{\"userId\":\"bob\",\"state\":0},{\"userId\":\"carol\",\"state\":2},"
                + "{\"userId\":\"dan\",\"state\":1},{\"userId\":\"x\",\"state\":7},{\"state\":1}]}";
        RoomUserStateMessage message = new RoomUserStateMessage(json.getBytes(StandardCharsets.UTF_8));
        List<UserState> states = message.getUserStates();
        assertEquals(3, states.size());
        assertEquals("bob", states.get(0).getUserId());
        // States map as 0 JOIN, 1 LEFT and 2 OFFLINE. Input order is kept, so carol (2) comes
        // second and dan (1) third.
        assertSame(UserState.State.JOIN, states.get(0).getState());
        assertSame(UserState.State.OFFLINE, states.get(1).getState());
        assertSame(UserState.State.LEFT, states.get(2).getState());
        // Encoding writes only the kept users, in input order.
        assertEquals("{\"users\":[{\"userId\":\"bob\",\"state\":0},{\"userId\":\"carol\",\"state\":2},"
                + "{\"userId\":\"dan\",\"state\":1}]}", text(message.encode()));
    }

    @Test
    public void mediaResourceInfoJson() throws Exception {
        MediaResourceInfo tagged = new MediaResourceInfo(
                new JSONObject("{\"msid\":\"bob_cam_1\",\"mediaType\":1,\"uri\":\"u\",\"tag\":\"screen\",\"state\":1}"));
        // An explicit tag wins over the one the msid would give.
        assertEquals("screen", tagged.getTag());
        assertSame(MediaType.VIDEO, tagged.getType());
        assertSame(ResourceState.DISABLED, tagged.getResourceState());

        MediaResourceInfo untagged = new MediaResourceInfo(new JSONObject("{\"msid\":\"bob_cam_1\",\"mediaType\":0}"));
        // Without a tag, it is taken from msid after the first underscore: bob_cam_1 gives cam_1,
        // keeping the later underscore.
        assertEquals("cam_1", untagged.getTag());
        assertNull(untagged.getUri());
        assertSame(ResourceState.NORMAL, untagged.getResourceState());
        // getJsonObject writes back the defaults: uri as JSON null, the derived tag and state 0.
        JSONObject back = untagged.getJsonObject();
        assertEquals("bob_cam_1", back.getString("msid"));
        assertEquals(0, back.getInt("mediaType"));
        assertTrue(back.isNull("uri"));
        assertEquals("cam_1", back.getString("tag"));
        assertEquals(0, back.getInt("state"));
        try {
            // A missing msid makes the constructor throw JSONException instead of building an
            // entry.
            new MediaResourceInfo(new JSONObject("{\"mediaType\":0}"));
            fail("msid is required");
        } catch (JSONException expected) {
        }
    }

    @Test
    public void parseRemoteUsers() {
        // Five resources, of which only two come back. The data entry (mediaType 2) is left out.
        // Nothing is kept from bob_bad, the entry without uri, onward, so the valid-looking
        // bob_after is missing too.
        String json = "[{\"msid\":\"bob_RongCloudRTC\",\"mediaType\":0,\"uri\":\"u0\",\"state\":0},"
                + "{\"msid\":\"bob_data\",\"mediaType\":2,\"uri\":\"u2\",\"state\":0},"
                + "{\"msid\":\"bob_cam_x\",\"mediaType\":1,\"uri\":\"u1\",\"state\":1},"
                + "{\"msid\":\"bob_bad\",\"mediaType\":1,\"state\":0},"
                + "{\"msid\":\"bob_after\",\"mediaType\":1,\"uri\":\"u3\",\"state\":0}]";
        RongRTCRemoteUser bob = RongRTCRemoteUser.parseRemoteUsers("bob", json);
        assertEquals("bob", bob.getUserId());
        List<RongRTCAVInputStream> streams = bob.getRemoteAVStreams();
        assertEquals(2, streams.size());
        RongRTCAVInputStream audio = streams.get(0);
        assertEquals("bob_RongCloudRTC", audio.getMediaId());
        // The tag comes from the msid: bob_RongCloudRTC gives RongCloudRTC.
        assertEquals("RongCloudRTC", audio.getTag());
        assertSame(MediaType.AUDIO, audio.getMediaType());
        assertEquals("u0", audio.getMediaUrl());
        // Each stream carries the user id passed to parseRemoteUsers.
        assertEquals("bob", audio.getUserId());
        assertEquals("cam_x", streams.get(1).getTag());
        // The second stream is bob_cam_x, the data entry having been skipped; its state 1 gives
        // DISABLED.
        assertSame(ResourceState.DISABLED, streams.get(1).getResourceState());

        // A null JSON gives a user with an empty stream list, neither null nor an exception.
        assertEquals(0, RongRTCRemoteUser.parseRemoteUsers("carol", null).getRemoteAVStreams().size());
    }
}
