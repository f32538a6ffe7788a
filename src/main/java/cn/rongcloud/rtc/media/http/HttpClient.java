/*
 * Provides the library's HTTP layer. request() queues work on one daemon thread, and execute()
 * opens an HttpURLConnection from a Request, writes an optional UTF-8 body and reports through
 * ResultCallback on that same thread. Requests therefore run strictly one after another in submit
 * order, so a slow request delays every later one. For a status response the connection is
 * disconnected before the callback runs; on an IOException, onError runs first and the disconnect
 * follows.
 */
package cn.rongcloud.rtc.media.http;

import cn.rongcloud.rtc.utils.FinLog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Sends requests one at a time on its own worker thread with HttpURLConnection and answers on
 * that thread: status 200 gives onResponse(body), another status onFailure(status), an
 * IOException (timeout, unknown host...) onError.
 */
public class HttpClient {
    private static final String TAG = "HttpClient";
    /**
     * Connect and read timeout in milliseconds, read on every request.
     */
    public static int CONNECT_TIME_OUT = 10000;

    /**
     * Shared instance, so everyone using it shares the one worker queue.
     */
    private static final HttpClient defaultClient = new HttpClient();

    private final ExecutorService worker = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "RongRTCHttpClient");
            // Daemon thread, so a pending request does not keep the JVM alive.
            thread.setDaemon(true);
            return thread;
        }
    });

    public static HttpClient getDefault() {
        return defaultClient;
    }

    /**
     * Queues the request; the callback comes later on the worker thread.
     */
    public void request(final Request request, final ResultCallback callback) {
        worker.execute(new Runnable() {
            @Override
            public void run() {
                execute(request, callback);
            }
        });
    }

    private void execute(Request request, ResultCallback callback) {
        HttpURLConnection connection = null;
        // Left unassigned only on the IOException path, which returns early; every other path sets
        // it before the check below.
        int code;
        String body = null;
        try {
            connection = (HttpURLConnection) new URL(request.getUrl()).openConnection();
            connection.setConnectTimeout(CONNECT_TIME_OUT);
            connection.setReadTimeout(CONNECT_TIME_OUT);
            connection.setRequestMethod(request.getMethod());
            if (request.getBody() != null) {
                // Set before the caller's headers, so a Content-Type header on the Request
                // replaces it.
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            }
            for (Map.Entry<String, String> header : request.getHeaders().entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            if (request.getBody() != null) {
                byte[] data = request.getBody().getBytes(StandardCharsets.UTF_8);
                connection.setDoOutput(true);
                // Content-Length is fixed up front from the encoded bytes; for a body of "{}" it
                // is 2.
                connection.setFixedLengthStreamingMode(data.length);
                OutputStream out = connection.getOutputStream();
                try {
                    out.write(data);
                } finally {
                    // Closed even when the write fails; the IOException still reaches the catch
                    // below.
                    out.close();
                }
            }
            code = connection.getResponseCode();
            if (code == HttpURLConnection.HTTP_OK) {
                // Only a 200 body is read; for any other status the body is left unread and only
                // the code is reported.
                body = readAll(connection.getInputStream());
            }
        } catch (IOException e) {
            // Covers connect and read timeouts, unknown hosts and a malformed URL; onError runs
            // here, before the finally block disconnects.
            FinLog.e(TAG, "request " + request.getUrl() + " failed: " + e);
            callback.onError(e);
            return;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        if (code == HttpURLConnection.HTTP_OK) {
            callback.onResponse(body);
        } else {
            FinLog.e(TAG, "request " + request.getUrl() + " status " + code);
            callback.onFailure(code);
        }
    }

    /**
     * Copies the stream in chunks of at most 4096 bytes and decodes the whole as UTF-8 at the end,
     * so a multi-byte character split across chunks still decodes; the stream is closed even on
     * failure.
     */
    private static String readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    /**
     * For each request that ends with a status or an IOException, one of these runs on the worker
     * thread.
     */
    public interface ResultCallback {
        void onResponse(String body);

        void onFailure(int code);

        void onError(IOException e);
    }
}
