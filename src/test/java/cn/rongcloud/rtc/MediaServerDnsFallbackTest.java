/*
 * Seeds the library's on-disk media server cache with the test server's address as the last
 * working IP. The cache entry is tied to a primary host name that cannot resolve. The library is
 * then started again and pointed at that host. Publishing must still reach the test server, which
 * proves the cached IP took the place of the unresolvable primary.
 */
package cn.rongcloud.rtc;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import io.rong.imlib.IMLibRTCClient;
import io.rong.imlib.RongIMClient;

import org.junit.Test;

/** The media server address is kept for the JVM, so this scenario has a class of its own. */
public class MediaServerDnsFallbackTest extends RtcTestBase {

    /** A primary whose name does not resolve is replaced by the last IP cached on disk. */
    @Test
    public void unknownHostFallsBackToTheCachedIp() throws Exception {
        String unknown = "http://unknown-host.invalid:1";
        // commit writes synchronously, unlike apply, so the values are on disk before the library
        // is started again below.
        app.getSharedPreferences("RongRTCMediaPreference", Context.MODE_PRIVATE).edit()
                .putString("lastSuccessIp", server.url())
                .putLong("lastSuccessIpTime", System.currentTimeMillis())
                .putString("lastSuccessMediaServerAddress", unknown).commit();
        // the cache is read when the library starts, so start it again as a new process would
        RongIMClient.init(app, "test-app-key");
        IMLibRTCClient.getInstance().setVoIPInfo(voipInfo(unknown));
        RongIMClient.signIn("alice");
        assertNotNull(join());
        Result published = new Result();
        CenterManager.getInstance().getLocalUser().publishDefaultAVStream(published);
        assertTrue(published.await());
        // The first request the test server saw is the exchange, so the publish reached it through
        // the cached IP.
        assertTrue(server.requests().get(0).startsWith("/exchange "));
    }
}
