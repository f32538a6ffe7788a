/*
 * Places a small HTTP front between the library and the test media server. The front answers every
 * other request with result code 41001 and forwards the rest through post, keeping the same path,
 * Token header and body. Each request's path and token is logged in exchanges. The test can then
 * count the attempts and check that the retry carried a different token from the refused one.
 * Publish and unpublish each need one refused attempt and one forwarded retry.
 */
package cn.rongcloud.rtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import io.rong.imlib.IMLibRTCClient;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;

/** The media server address is kept for the JVM, so this scenario has a class of its own. */
public class MediaServerTokenTest extends RtcTestBase {

    /**
     * A "token invalid" answer makes the library fetch a fresh RTC token from the IM library and
     * send the exchange again with it, each time the token expires.
     */
    @Test
    public void invalidTokenIsRefreshedAndTheExchangeResent() throws Exception {
        List<String> exchanges = new CopyOnWriteArrayList<>();
        // Port 0 lets the system pick a free port, which is read back through getAddress for the
        // VoIP info; backlog 0 means the system default.
        HttpServer front = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        front.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            String token = exchange.getRequestHeaders().getFirst("Token");
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String answer;
            // post throws checked exceptions that the handler cannot declare, so they are wrapped
            // in IOException, which HttpHandler.handle may throw.
            try {
                // Every other exchange finds the token expired.
                answer = exchanges.size() % 2 == 0 ? "{\"resultCode\":\"41001\"}" : post(path, token, body);
            } catch (Exception e) {
                throw new IOException(e);
            }
            // The request is logged only after the answer is chosen. size() is therefore 0 for the
            // first request and 2 for the third, so those two get 41001, while the second and
            // fourth are forwarded.
            exchanges.add(path + " " + token);
            byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
            // The status is 200 even for the refusal, so the library must read the failure from
            // resultCode in the body.
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        front.start();
        try {
            IMLibRTCClient.getInstance().setVoIPInfo(voipInfo("http://127.0.0.1:" + front.getAddress().getPort()));
            assertNotNull(join());
            Result published = new Result();
            CenterManager.getInstance().getLocalUser().publishDefaultAVStream(published);
            assertTrue(published.await());
            // Two requests: the refused first attempt and the resent exchange. The retry carried a
            // fresh token, so the two logged lines differ.
            assertEquals(2, exchanges.size());
            assertTrue(exchanges.get(1).startsWith("/exchange "));
            assertNotEquals(exchanges.get(0), exchanges.get(1));
            // Only the retry was forwarded, so it is the first request the real server saw.
            assertTrue(server.requests().get(0).startsWith("/exchange "));

            Result unpublished = new Result();
            CenterManager.getInstance().getLocalUser().unPublishDefaultAVStream(unpublished);
            assertTrue(unpublished.await());
            // Unpublishing takes the same two steps: the third request is refused and the fourth
            // is forwarded with another new token.
            assertEquals(4, exchanges.size());
            assertNotEquals(exchanges.get(2), exchanges.get(3));
        } finally {
            // Delay 0 stops the front at once, so its port does not outlive the test.
            front.stop(0);
        }
    }
}
