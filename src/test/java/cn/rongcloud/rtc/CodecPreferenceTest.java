/*
 * Tests how an SDP offer is rewritten to prefer a codec and carry bitrate limits. This is checked
 * end to end through a published stream's exchange request, and directly through
 * RongRTCConnectionClient.preferCodec on a small hand-written SDP. A separate case checks that a
 * failed offer creation reaches the local SDP listener.
 */
package cn.rongcloud.rtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import cn.rongcloud.rtc.core.SessionDescription;
import cn.rongcloud.rtc.media.RongRTCConnectionClient;
import cn.rongcloud.rtc.media.RongRTCLocalSdpObserver;
import cn.rongcloud.rtc.utils.RongRTCUtils;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.Test;

public class CodecPreferenceTest extends RtcTestBase {

    @Test
    public void publishedOfferPrefersH264WithBitrates() throws Exception {
        assertNotNull(join());
        Result published = new Result();
        CenterManager.getInstance().getLocalUser().publishDefaultAVStream(published);
        assertTrue(published.await());
        String offer = null;
        for (String request : server.requests()) {
            if (request.startsWith("/exchange ")) {
                // Each request is the path, a space, then a JSON body. "/exchange " is 10
                // characters, so substring(10) leaves the JSON, and the last exchange request
                // wins.
                offer = new JSONObject(request.substring(10)).getJSONObject("sdp").getString("sdp");
            }
        }
        assertNotNull(offer);
        List<String> lines = Arrays.asList(offer.split("\r\n"));
        // Default config: H264, rates 100..500.
        assertTrue(lines.contains("m=video 9 UDP/TLS/RTP/SAVPF 98 96"));
        assertTrue(lines.contains("m=audio 9 UDP/TLS/RTP/SAVPF 111"));
        // The b=AS line carrying the max rate of 500 must come directly after a=mid:video.
        assertEquals(lines.indexOf("a=mid:video") + 1, lines.indexOf("b=AS:500"));
        // The start rate 300 is (100 + 500) / 2, present because this offer is a first
        // negotiation.
        assertTrue(lines.contains("a=fmtp:98 x-google-min-bitrate=100;x-google-start-bitrate=300"));
    }

    @Test
    public void aFailedOfferReachesTheListener() {
        AtomicReference<String> error = new AtomicReference<>();
        // The observer gets null for its first two arguments; onCreateFailure alone must still
        // pass the description on.
        new RongRTCLocalSdpObserver(null, null, new RongRTCLocalSdpObserver.SdpLocalSetListener() {
            @Override
            public void onLocalSdpSetSuccess(SessionDescription sdp) {
            }

            @Override
            public void onLocalSetError(String desc) {
                error.set(desc);
            }
        }).onCreateFailure("no offer");
        assertEquals("no offer", error.get());
    }

    @Test
    public void preferCodecRules() {
        // Min 200 and max 1000 give b=AS:1000 and a start rate of (200 + 1000) / 2 = 600.
        RongRTCConfig config = new RongRTCConfig.Builder().setMinRate(200).setMaxRate(1000).build();
        String sdp = "v=0\nm=audio 9 RTP/SAVPF 111\na=rtpmap:111 opus/48000/2\nm=video 9 RTP/SAVPF 96 98\n"
                + "a=mid:video\na=extmap:5 urn:3gpp:video-orientation\na=rtpmap:96 VP8/90000\na=rtpmap:98 H264/90000\n";

        // Later negotiation (videoMode false): no start rate; "\n" ends become "\r\n"; extmap:5 dropped.
        String later = RongRTCConnectionClient.preferCodec(config, sdp, "H264", false, false);
        // The m= line becomes 98 96, b=AS follows a=mid, and an fmtp line with only the min rate
        // follows the preferred codec's rtpmap.
        assertEquals("v=0\r\nm=audio 9 RTP/SAVPF 111\r\na=rtpmap:111 opus/48000/2\r\nm=video 9 RTP/SAVPF 98 96\r\n"
                + "a=mid:video\r\nb=AS:1000\r\na=rtpmap:96 VP8/90000\r\n"
                + "a=rtpmap:98 H264/90000\r\na=fmtp:98 x-google-min-bitrate=200;\r\n", later);

        // First negotiation: start rate = (max + min) / 2.
        String first = RongRTCConnectionClient.preferCodec(config, sdp, "VP8", false, true);
        // With VP8 preferred, its payload 96 is already first, so the m= line keeps its order.
        assertTrue(first.contains("m=video 9 RTP/SAVPF 96 98\r\n"));
        assertTrue(first.contains("a=fmtp:96 x-google-min-bitrate=200;x-google-start-bitrate=600\r\n"));

        // The global VIDEOMODE flag adds the start rate once and is then cleared.
        RongRTCUtils.VIDEOMODE = true;
        // The flag acts as a first negotiation even though the last argument is false.
        assertTrue(RongRTCConnectionClient.preferCodec(config, sdp, "H264", false, false).contains("x-google-start-bitrate=600"));
        assertFalse(RongRTCUtils.VIDEOMODE);
        assertFalse(RongRTCConnectionClient.preferCodec(config, sdp, "H264", false, false).contains("start-bitrate"));

        // Unknown codec: m= line kept, other edits still made.
        String none = RongRTCConnectionClient.preferCodec(config, sdp, "VP9", false, false);
        // VP9 has no rtpmap, so the order stays 96 98, yet b=AS is still added and extmap:5 is
        // still dropped.
        assertTrue(none.contains("m=video 9 RTP/SAVPF 96 98\r\na=mid:video\r\nb=AS:1000\r\na=rtpmap:96"));
        // No fmtp line is written when no rtpmap matches the codec.
        assertFalse(none.contains("fmtp") || none.contains("extmap"));
    }
}
