/*
 * Checks that AudioVideoClientP2P keeps one RongRTCConnectionClient per user id. A get call
 * creates a client or returns the cached one, a remove call closes and forgets one client, and
 * closing all of them ends the call. isInCall() stays true while any client is held.
 */
package cn.rongcloud.rtc.engine.connection;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import cn.rongcloud.rtc.RtcTestBase;
import cn.rongcloud.rtc.media.RongRTCConnectionClient;

import org.junit.Test;

public class AudioVideoClientP2PTest extends RtcTestBase {

    /** One connection client per user id, kept until removed or all are closed. */
    @Test
    public void keepsOneConnectionClientPerUser() throws Exception {
        assertNotNull(join());
        AudioVideoClientP2P p2p = new AudioVideoClientP2P();
        assertFalse(p2p.isInCall());
        RongRTCConnectionClient bob = p2p.getRongRTCConnection("bob");
        assertNotNull(bob);
        assertTrue(bob.isConnectionAvailable());
        assertSame(bob, p2p.getRongRTCConnection("bob"));
        assertTrue(p2p.isInCall());

        // Removing an id that was never added is accepted without effect.
        p2p.removeRongRTCConnection("nobody");
        RongRTCConnectionClient carol = p2p.getRongRTCConnection("carol");
        p2p.removeRongRTCConnection("bob");
        assertFalse(bob.isConnectionAvailable());
        // Carol's client is still held, so the call goes on after bob's client is removed.
        assertTrue(p2p.isInCall());
        // After removal, asking for bob creates a new client instead of reusing the closed one.
        assertNotSame(bob, p2p.getRongRTCConnection("bob"));

        p2p.closeRongRTCConnection();
        assertFalse(carol.isConnectionAvailable());
        assertFalse(p2p.isInCall());
    }
}
