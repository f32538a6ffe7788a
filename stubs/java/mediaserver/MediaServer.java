/*
 * Stand-in for the media server (HTTP signalling on 127.0.0.1, state in memory); not the real
 * server. It carries no media: it only keeps what each token published in each room and answers
 * an offer with an SDP naming the subscribed tracks.
 */
package mediaserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MediaServer {
    private static final String OK = "10000";
    private static final String HEADER_MISSING = "41005";

    /** One published track: its a=msid label and track id, kind (0 audio, 1 video) and uri. */
    private static class Track {
        String label;
        String trackId;
        int mediaType;
        String uri;
    }

    /** What one token published in one room: its tracks and its small video, if any. */
    private static class Published {
        List<Track> tracks = new ArrayList<>();
        Track tiny;
    }

    /** Room id -> token -> what that token published. */
    private final Map<String, Map<String, Published>> rooms = new HashMap<>();
    private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    private HttpServer server;
    private ExecutorService executor;

    public MediaServer() {
    }

    /** Binds a free port on 127.0.0.1 and serves on its own thread. */
    public void start() {
        try {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        executor = Executors.newSingleThreadExecutor(r -> {
            Thread thread = new Thread(r, "MediaServer");
            thread.setDaemon(true);
            return thread;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** Each handled request as "<path> <body>", in arrival order. */
    public List<String> requests() {
        return requests;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        requests.add(path + " " + body);
        String token = exchange.getRequestHeaders().getFirst("Token");
        String roomId = exchange.getRequestHeaders().getFirst("RoomId");
        String appKey = exchange.getRequestHeaders().getFirst("App-Key");
        String response;
        try {
            if (path.equals("/exchange")) {
                if (isEmpty(appKey) || isEmpty(token) || isEmpty(roomId)) {
                    response = new JSONObject().put("resultCode", HEADER_MISSING).toString();
                } else {
                    response = exchange(roomId, token, new JSONObject(body));
                }
            } else if (path.equals("/exit")) {
                synchronized (this) {
                    Map<String, Published> room = rooms.get(roomId);
                    if (room != null) {
                        room.remove(token);
                    }
                }
                response = new JSONObject().put("resultCode", OK).toString();
            } else if (path.equals("/server/resolution/change")) {
                response = new JSONObject().put("resultCode", OK).toString();
            } else {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        byte[] bytes = response.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /**
     * Keeps the offer's a=msid tracks as the caller's resources and answers with the offer's
     * session lines and m-section headers plus one a=msid line per subscribed track.
     */
    private synchronized String exchange(String roomId, String token, JSONObject body) throws JSONException {
        String offer = body.getJSONObject("sdp").getString("sdp");
        String[] lines = offer.split("\r?\n");

        Map<String, Published> room = rooms.get(roomId);
        if (room == null) {
            room = new HashMap<>();
            rooms.put(roomId, room);
        }
        Published mine = new Published();
        int kind = -1;
        for (String line : lines) {
            if (line.startsWith("m=")) {
                kind = kindOf(line);
            } else if (line.startsWith("a=msid:") && kind >= 0) {
                String[] parts = line.substring("a=msid:".length()).split(" ");
                Track track = new Track();
                track.label = parts[0];
                track.trackId = parts.length > 1 ? parts[1] : "";
                track.mediaType = kind;
                if (track.label.endsWith("_tiny")) {
                    mine.tiny = track;
                } else {
                    track.uri = url() + "/" + roomId + "/" + track.label + (kind == 0 ? "/audio" : "/video");
                    mine.tracks.add(track);
                }
            }
        }
        room.put(token, mine);

        // The subscribed tracks, each with the a=msid line the answer carries for it.
        List<Track> subscribed = new ArrayList<>();
        JSONArray subscribeList = body.optJSONArray("subscribeList");
        for (int i = 0; subscribeList != null && i < subscribeList.length(); i++) {
            JSONObject entry = subscribeList.getJSONObject(i);
            String uri = entry.optString("uri");
            for (Map.Entry<String, Published> other : room.entrySet()) {
                if (other.getKey().equals(token)) {
                    continue;
                }
                for (Track track : other.getValue().tracks) {
                    if (track.uri.equals(uri)) {
                        Track tiny = other.getValue().tiny;
                        boolean useTiny = track.mediaType == 1 && tiny != null
                                && "2".equals(entry.optString("simulcast"));
                        if (useTiny) {
                            // The small video goes out under the publisher's normal stream label.
                            Track small = new Track();
                            small.label = track.label;
                            small.trackId = tiny.trackId;
                            small.mediaType = track.mediaType;
                            subscribed.add(small);
                        } else {
                            subscribed.add(track);
                        }
                    }
                }
            }
        }

        StringBuilder answer = new StringBuilder();
        kind = -1;
        boolean inMedia = false;
        for (String line : lines) {
            if (line.startsWith("m=")) {
                appendMsids(answer, kind, subscribed);
                kind = kindOf(line);
                inMedia = true;
                answer.append(line).append("\r\n");
            } else if (inMedia ? line.startsWith("a=mid:") || line.startsWith("a=rtpmap:")
                    : !line.isEmpty() && !line.startsWith("a=msid:")) {
                answer.append(line).append("\r\n");
            }
        }
        appendMsids(answer, kind, subscribed);

        JSONArray publishList = new JSONArray();
        for (Track track : mine.tracks) {
            JSONObject info = new JSONObject();
            info.put("msid", track.label);
            info.put("mediaType", track.mediaType);
            info.put("uri", track.uri);
            info.put("tag", track.label.substring(track.label.indexOf('_') + 1));
            info.put("state", 0);
            publishList.put(info);
        }
        JSONObject sdp = new JSONObject();
        sdp.put("type", "answer");
        sdp.put("sdp", answer.toString());
        JSONObject result = new JSONObject();
        result.put("resultCode", OK);
        result.put("sdp", sdp);
        result.put("publishList", publishList);
        return result.toString();
    }

    /** 0 for an m=audio line, 1 for m=video, -1 for any other section. */
    private static int kindOf(String mLine) {
        if (mLine.startsWith("m=audio")) {
            return 0;
        }
        if (mLine.startsWith("m=video")) {
            return 1;
        }
        return -1;
    }

    private static void appendMsids(StringBuilder answer, int kind, List<Track> tracks) {
        for (Track track : tracks) {
            if (track.mediaType == kind) {
                answer.append("a=msid:").append(track.label).append(' ').append(track.trackId).append("\r\n");
            }
        }
    }

    private static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }
}
