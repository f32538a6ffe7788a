/*
 * Runs a JDK HttpServer on a free local port and sends requests through HttpClient.getDefault() to
 * check each kind of callback. /ok records what it received and answers "pong"; /silent holds the
 * exchange until release opens; any other path gets the server's own 404. request() waits up to 10
 * s for the single callback and returns its kind, its payload and the thread it ran on.
 */
package cn.rongcloud.rtc.media.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HttpClientTest {
    private HttpServer server;
    private final CountDownLatch release = new CountDownLatch(1);
    private final BlockingQueue<String> seen = new ArrayBlockingQueue<>(10);
    private final BlockingQueue<Object[]> outcomes = new ArrayBlockingQueue<>(10);

    @Before
    public void startServer() throws IOException {
        // Port 0 lets the system pick a free port; url() reads the real one back from the server.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/ok", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // Records the method, the body, header A and whether header B was sent at all, which
            // checks that a null header value is not sent.
            seen.add(exchange.getRequestMethod() + " " + body + " A=" + exchange.getRequestHeaders().getFirst("A")
                    + " B=" + exchange.getRequestHeaders().containsKey("B"));
            byte[] answer = "pong".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        server.createContext("/silent", exchange -> {
            try {
                // Holds the exchange without answering, so the client's read times out. The wait
                // is bounded, so the handler thread ends even if release never opens.
                release.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
            }
            exchange.close();
        });
        // A cached pool gives each exchange its own thread, so a held /silent exchange cannot
        // block others.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    @After
    public void stopServer() {
        // Opening release first lets a held /silent handler finish before the server stops.
        release.countDown();
        server.stop(0);
    }

    private Object[] request(Request request) throws InterruptedException {
        HttpClient.getDefault().request(request, new HttpClient.ResultCallback() {
            @Override
            public void onResponse(String body) {
                // The calling thread is kept, so the test can check that callbacks do not run on
                // the test thread.
                outcomes.add(new Object[] {"response", body, Thread.currentThread()});
            }

            @Override
            public void onFailure(int code) {
                outcomes.add(new Object[] {"failure", code, Thread.currentThread()});
            }

            @Override
            public void onError(IOException e) {
                outcomes.add(new Object[] {"error", e, Thread.currentThread()});
            }
        });
        // A null result here means no callback arrived within 10 s.
        Object[] outcome = outcomes.poll(10, TimeUnit.SECONDS);
        assertTrue("no callback", outcome != null);
        return outcome;
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @Test
    public void okBodyComesOnTheWorkerThreadWithoutNullHeaders() throws Exception {
        Object[] outcome = request(new Request.Builder().url(url("/ok")).method("POST").header("A", "1")
                .header("B", null).body("ping").build());
        assertEquals("response", outcome[0]);
        assertEquals("pong", outcome[1]);
        assertNotSame(Thread.currentThread(), outcome[2]);
        assertEquals("POST ping A=1 B=false", seen.poll());
    }

    @Test
    public void notFoundIsAFailureWithItsStatus() throws Exception {
        // No context matches /missing, so the JDK server answers 404, which arrives through
        // onFailure with that status code.
        Object[] outcome = request(new Request.Builder().url(url("/missing")).build());
        assertEquals("failure", outcome[0]);
        assertEquals(404, outcome[1]);
    }

    @Test
    public void silentServerTimesOutWithTheCurrentTimeout() throws Exception {
        // CONNECT_TIME_OUT is a static field that HttpClient reads per request; the old value is
        // restored in finally, so other tests keep the default.
        int timeout = HttpClient.CONNECT_TIME_OUT;
        HttpClient.CONNECT_TIME_OUT = 300;
        try {
            long start = System.currentTimeMillis();
            Object[] outcome = request(new Request.Builder().url(url("/silent")).build());
            assertEquals("error", outcome[0]);
            assertTrue(outcome[1] instanceof SocketTimeoutException);
            // Finishing well within the 10 s the server would hold shows that the 300 ms value was
            // the one used.
            assertTrue(System.currentTimeMillis() - start < 5000);
        } finally {
            HttpClient.CONNECT_TIME_OUT = timeout;
        }
    }
}
