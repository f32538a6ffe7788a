package cn.rongcloud.rtc;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import io.rong.imlib.IMLibRTCClient;

import mediaserver.MediaServer;

import org.junit.Test;

/** The media server address is kept for the JVM, so this scenario has a class of its own. */
public class MediaServerUrlTest extends RtcTestBase {

    @Test
    public void configuredUrlReplacesTheVoIPInfoServer() throws Exception {
        MediaServer named = new MediaServer();
        named.start();
        try {
            IMLibRTCClient.getInstance().setVoIPInfo(voipInfo(named.url()));
            CenterManager.getInstance().setMediaServerUrl(server.url());
            assertNotNull(join());
            Result published = new Result();
            CenterManager.getInstance().getLocalUser().publishDefaultAVStream(published);
            assertTrue(published.await());
            assertTrue(named.requests().isEmpty());
            assertTrue(server.requests().get(0).startsWith("/exchange "));
        } finally {
            named.stop();
        }
    }
}
