/*
 * Shows that a URL set with setMediaServerUrl overrides the media server named in the VoIP info
 * for the next session. A first session publishes and quits on a second MediaServer that the VoIP
 * info names. After the URL is set, a new join and publish must leave that server's request count
 * unchanged and reach the test server instead.
 */
package cn.rongcloud.rtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import io.rong.imlib.IMLibRTCClient;

import mediaserver.MediaServer;

import org.junit.Test;

/** The media server address is kept for the JVM, so this scenario has a class of its own. */
public class MediaServerUrlTest extends RtcTestBase {

    /**
     * The VoIP info is never changed between the two sessions, so only the configured URL can
     * explain the switch.
     */
    @Test
    public void configuredUrlReplacesTheVoIPInfoServer() throws Exception {
        MediaServer named = new MediaServer();
        named.start();
        try {
            // A first session on the server the VoIP info names.
            IMLibRTCClient.getInstance().setVoIPInfo(voipInfo(named.url()));
            assertNotNull(join());
            Result published = new Result();
            CenterManager.getInstance().getLocalUser().publishDefaultAVStream(published);
            assertTrue(published.await());
            Result quit = new Result();
            CenterManager.getInstance().quitRoom(ROOM, quit);
            assertTrue(quit.await());
            // This is counted after the quit, so any request the second session sent to this
            // server would raise the count.
            int namedRequests = named.requests().size();

            // The next session takes the configured one.
            CenterManager.getInstance().setMediaServerUrl(server.url());
            assertNotNull(join());
            Result again = new Result();
            CenterManager.getInstance().getLocalUser().publishDefaultAVStream(again);
            assertTrue(again.await());
            assertEquals(namedRequests, named.requests().size());
            assertTrue(server.requests().get(0).startsWith("/exchange "));
        } finally {
            // The server is stopped in finally, so a failed assertion does not leave the extra
            // server running.
            named.stop();
        }
    }
}
