/*
 * Makes every ping fail by having alice leave the room on the IM side only. The test then polls
 * until the library clears its room. The library must report exactly one onLeaveRoom, no longer
 * count itself as in the room, and not have given up before the fourth failed ping.
 */
package cn.rongcloud.rtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import io.rong.imlib.IMLibRTCClient;

import java.util.Collections;

import org.junit.Test;

public class PingTest extends RtcTestBase {

    /** Pings go every 10 s; the fourth failure in a row, ~40 s after the join, ends the room. */
    @Test
    public void fourFailedPingsLeaveTheRoom() throws Exception {
        assertNotNull(join());
        // Alice leaves on the IM side only, so each ping fails.
        IMLibRTCClient.getInstance().exitRTCRoom(ROOM, null);
        long start = System.currentTimeMillis();
        long deadline = System.currentTimeMillis() + 60000;
        // The loop polls every 100 ms and runs the main looper on each pass so ping results are
        // delivered; the 60 s deadline bounds the whole wait.
        while (CenterManager.getInstance().getRongRTCRoom() != null) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            Thread.sleep(100);
            idle();
        }
        assertEquals(Collections.singletonList("onLeaveRoom"), events);
        assertFalse(CenterManager.getInstance().isInRoom());
        // The bound is 35 s rather than 40, leaving slack for where the first ping falls relative
        // to start.
        assertTrue("left before the fourth ping", System.currentTimeMillis() - start >= 35000);
    }
}
