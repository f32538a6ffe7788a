package cn.rongcloud.rtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import cn.rongcloud.rtc.room.RongRTCRoom;
import cn.rongcloud.rtc.stream.RongRTCAVInputStreamState;
import cn.rongcloud.rtc.stream.remote.RongRTCAVInputStream;
import cn.rongcloud.rtc.user.RongRTCRemoteUser;

import org.junit.Test;

public class SubscribeTest extends RtcTestBase {

    @Test
    public void subscribesAnotherMembersStreams() throws Exception {
        addMember("bob", false);
        RongRTCRoom room = join();
        RongRTCRemoteUser bob = room.getRemoteUser("bob");
        assertNotNull(bob);
        assertEquals(2, bob.getRemoteAVStreams().size());
        Result subscribed = new Result();
        bob.subscribeAvStream(bob.getRemoteAVStreams(), subscribed);
        assertTrue(subscribed.await());
        for (RongRTCAVInputStream stream : bob.getRemoteAVStreams()) {
            assertEquals(RongRTCAVInputStreamState.SUBSCRIBED, stream.getAVInputStreamState());
        }
        waitFor(() -> events.contains("onVideoTrackAdd bob RongCloudRTC"));
    }
}
