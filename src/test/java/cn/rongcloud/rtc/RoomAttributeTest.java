/*
 * Checks the local user's attribute calls against the per-user data kept by the IM client.
 * Setting, reading and deleting a key should change or return that user's entries. A message is
 * sent to the room only when one is passed in. The test makes the calls one at a time, each
 * waiting on a fresh Done. It counts the room's sent messages after every call, so the expected
 * totals depend on this order. A second test shows that once the user has left the IM room, the
 * calls fail with the IM error code.
 */
package cn.rongcloud.rtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cn.rongcloud.rtc.callback.RongRTCResultCallBack;
import cn.rongcloud.rtc.callback.RongRTCUsersResultCallBack;
import cn.rongcloud.rtc.proxy.message.PublishResourceMessage;
import cn.rongcloud.rtc.user.RongRTCLocalUser;

import io.rong.imlib.IMLibRTCClient;
import io.rong.imlib.model.Message;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class RoomAttributeTest extends RtcTestBase {

    @Test
    public void attributesAreStoredReadAndDeletedWithTheirMessage() throws Exception {
        join();
        RongRTCLocalUser local = CenterManager.getInstance().getLocalUser();
        IMLibRTCClient im = IMLibRTCClient.getInstance();
        Done<Void> done = new Done<>();
        // Passing a null message stores the value without sending anything, so the room's sent
        // list stays empty.
        local.setAttributeValue("color", "red", null, done);
        assertTrue(done.await());
        assertEquals("red", im.getUserData(ROOM, "alice").get("color"));
        assertTrue(im.getSentMessages(ROOM).isEmpty());

        // Builds a publish-resource message straight from its encoded JSON bytes. It is used later
        // as the message that goes with a set or a delete.
        PublishResourceMessage note = new PublishResourceMessage(("{\"uris\":[{\"msid\":\"alice_RongCloudRTC\","
                + "\"mediaType\":0,\"uri\":\"u\",\"tag\":\"RongCloudRTC\",\"state\":0}]}").getBytes("UTF-8"));
        done = new Done<>();
        local.setAttributeValue("size", "9", note, done);
        assertTrue(done.await());
        List<Message> sent = im.getSentMessages(ROOM);
        assertEquals(1, sent.size());
        assertEquals("alice", sent.get(0).getSenderUserId());
        assertTrue(sent.get(0).getContent() instanceof PublishResourceMessage);
        // The content sent has to encode to the same bytes as the message passed in, and the test
        // compares both as UTF-8 text.
        assertEquals(new String(note.encode(), "UTF-8"), new String(sent.get(0).getContent().encode(), "UTF-8"));

        Done<Map<String, String>> read = new Done<>();
        // "none" was never set, and the expected map leaves it out, so a missing key adds no entry
        // rather than a null value.
        local.getAttributes(Arrays.asList("color", "size", "none"), read);
        assertTrue(read.await());
        Map<String, String> expected = new HashMap<>();
        expected.put("color", "red");
        expected.put("size", "9");
        assertEquals(expected, read.result);

        done = new Done<>();
        // A delete that carries a message sends it as well, bringing the room's count to two.
        local.deleteAttributes(Collections.singletonList("color"), note, done);
        assertTrue(done.await());
        assertFalse(im.getUserData(ROOM, "alice").containsKey("color"));
        assertEquals(2, im.getSentMessages(ROOM).size());
        done = new Done<>();
        // This delete passes no message, so the count stays at two while the key is still removed.
        local.deleteAttributes(Collections.singletonList("size"), null, done);
        assertTrue(done.await());
        assertFalse(im.getUserData(ROOM, "alice").containsKey("size"));
        assertEquals(2, im.getSentMessages(ROOM).size());
    }

    @Test
    public void attributeCallsOutsideTheImRoomFailWithImError() throws Exception {
        join();
        RongRTCLocalUser local = CenterManager.getInstance().getLocalUser();
        // Leaving only the IM room, not the RTC room, is enough to make both the write and the
        // read below report RongRTCCodeIMError.
        IMLibRTCClient.getInstance().exitRTCRoom(ROOM, null);
        Done<Void> done = new Done<>();
        local.setAttributeValue("color", "red", null, done);
        assertFalse(done.await());
        assertEquals(RTCErrorCode.RongRTCCodeIMError, done.error);
        Done<Map<String, String>> read = new Done<>();
        local.getAttributes(Collections.singletonList("color"), read);
        assertFalse(read.await());
        assertEquals(RTCErrorCode.RongRTCCodeIMError, read.error);
    }

    /** Records the outcome of an attribute call. */
    private static class Done<T> implements RongRTCResultCallBack, RongRTCUsersResultCallBack<T> {
        /**
         * ok is null while the call is pending, true on either success form, and false on failure.
         * volatile lets the test thread see values written by callback threads.
         */
        volatile Boolean ok;
        volatile T result;
        volatile RTCErrorCode error;

        @Override
        public void onSuccess() {
            ok = true;
        }

        @Override
        public void onSuccess(T value) {
            result = value;
            ok = true;
        }

        @Override
        public void onFailed(RTCErrorCode errorCode) {
            error = errorCode;
            ok = false;
        }

        /**
         * Waits up to the waitFor limit for an outcome and returns true only on success. On
         * failure, error holds the code.
         */
        boolean await() throws Exception {
            waitFor(() -> ok != null);
            return ok;
        }
    }
}
