/*
 * Names a primary media server that accepts connections but never answers, and gives the test
 * server as its only backup. Publishing must succeed through the backup. The connect timeout must
 * read 3000 ms afterwards. The exit sent on leaving must also go to the backup, showing that the
 * switch holds for the rest of the session.
 */
package cn.rongcloud.rtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import cn.rongcloud.rtc.media.http.HttpClient;

import io.rong.imlib.IMLibRTCClient;

import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.Test;

/** The media server address is kept for the JVM, so this scenario has a class of its own. */
public class MediaServerFailoverTest extends RtcTestBase {

    /**
     * A primary that never answers times out (3 s once backups are named) and the exchange goes
     * to the backup, which then serves the later requests too.
     */
    @Test
    public void timedOutPrimaryFailsOverToTheBackup() throws Exception {
        // The socket is bound but never accepted from, so client connections wait in its backlog
        // with no reply instead of being refused.
        try (ServerSocket silent = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"))) {
            IMLibRTCClient.getInstance().setVoIPInfo("{\"callEngine\":[{\"engineType\":4,\"mediaServer\":"
                    + "\"http://127.0.0.1:" + silent.getLocalPort() + "\",\"maxStreamCount\":30,"
                    + "\"backupMediaServer\":[\"" + server.url() + "\"]}]}");
            assertNotNull(join());
            Result published = new Result();
            CenterManager.getInstance().getLocalUser().publishDefaultAVStream(published);
            assertTrue(published.await());
            // CONNECT_TIME_OUT is static, so this value is checked after a configuration that
            // names backups.
            assertEquals(3000, HttpClient.CONNECT_TIME_OUT);
            assertTrue(server.requests().get(0).startsWith("/exchange "));

            Result quit = new Result();
            CenterManager.getInstance().quitRoom(ROOM, quit);
            assertTrue(quit.await());
            // The last request, the exit sent by quitRoom, also reached the backup rather than the
            // silent primary.
            assertTrue(server.requests().get(server.requests().size() - 1).startsWith("/exit "));
        }
    }
}
