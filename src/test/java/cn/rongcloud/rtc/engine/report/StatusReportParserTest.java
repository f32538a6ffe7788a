/*
 * Feeds hand-built StatsReport arrays into StatusReportParser.parse and checks the StatusReport
 * and audio levels sent to the listener. Rates and loss come from the differences between
 * consecutive reports of the same track id, so the parser keeps state between parse calls; each
 * test gets a fresh parser instance. Received stats are grouped per user through the owners map of
 * track id to user id. Listener calls are delivered through the main looper, so parse() idles the
 * looper before reading the result.
 */
package cn.rongcloud.rtc.engine.report;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import cn.rongcloud.rtc.CenterManager;
import cn.rongcloud.rtc.RongRTCConfig;
import cn.rongcloud.rtc.core.StatsReport;
import cn.rongcloud.rtc.events.RongRTCStatusReportListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StatusReportParserTest {
    private final List<StatusReport> stats = new ArrayList<>();
    private final List<String> levels = new ArrayList<>();
    private final StatusReportParser parser = new StatusReportParser();
    private final HashMap<String, String> owners = new HashMap<>();
    private final RongRTCStatusReportListener listener = new RongRTCStatusReportListener() {
        @Override
        public void onAudioReceivedLevel(HashMap<String, String> audioLevel) {
            levels.add("received " + audioLevel);
        }

        @Override
        public void onAudioInputLevel(String audioLevel) {
            levels.add("input " + audioLevel);
        }

        @Override
        public void onConnectionStats(StatusReport statusReport) {
            stats.add(statusReport);
        }
    };

    @Before
    public void setUp() {
        // The audio bitrate percent of 0.5 halves every audio rate in the expectations below, for
        // example 100 becomes 50.
        CenterManager.getInstance().setRTCConfig(new RongRTCConfig.Builder().setAudioBitratePercent(0.5).build());
        // The listener is registered statically, so it must be removed in tearDown or later tests
        // would feed this instance's lists.
        StatusReportParser.registerStatusReportListener(listener);
    }

    @After
    public void tearDown() {
        StatusReportParser.unRegisterStatusReportListener(listener);
    }

    /** One ssrc report of a track; values as name, value pairs. */
    private static StatsReport ssrc(String trackId, String kind, String... values) {
        // Two fixed values plus one per name and value pair: ssrc("a1", "audio", "bytesSent", "1")
        // builds 3 values.
        StatsReport.Value[] all = new StatsReport.Value[values.length / 2 + 2];
        all[0] = new StatsReport.Value("googTrackId", trackId);
        all[1] = new StatsReport.Value("mediaType", kind);
        for (int i = 0; i < values.length; i += 2) {
            all[i / 2 + 2] = new StatsReport.Value(values[i], values[i + 1]);
        }
        // The track id is also the report id; the type "ssrc" marks it as a per-track report.
        return new StatsReport(trackId, "ssrc", 0, all);
    }

    private static StatsReport pair(boolean active, String rtt) {
        // Only the active pair's googRtt is used: in the first test, 42 from the active pair wins
        // over 99 from the inactive one.
        return new StatsReport("pair", "googCandidatePair", 0, new StatsReport.Value[] {
                new StatsReport.Value("googActiveConnection", String.valueOf(active)), new StatsReport.Value("googRtt", rtt)});
    }

    private StatusReport parse(StatsReport... reports) {
        parser.parse(reports, owners);
        // Runs the listener callbacks posted to the main looper, so the report of this parse is
        // the last one in stats.
        shadowOf(Looper.getMainLooper()).idle();
        return stats.get(stats.size() - 1);
    }

    @Test
    public void sendRatesFromByteDeltasAndRttOfActivePair() {
        StatusReport first = parse(ssrc("v1", "video", "bytesSent", "128000", "packetsSent", "1000", "packetsLost", "10"),
                ssrc("a1", "audio", "bytesSent", "12800", "packetsSent", "500", "audioInputLevel", "3000"));
        // No earlier report: the whole total (bytes * 8 / 1024), audio scaled by 0.5.
        assertEquals(1000 + 50, first.bitRateSend);
        // Deltas from the first parse: video 32000 bytes * 8 / 1024 = 250, audio 12800 * 8 / 1024
        // = 100, then * 0.5 = 50, total 300.
        StatusReport second = parse(ssrc("v1", "video", "bytesSent", "160000", "packetsSent", "1100", "packetsLost", "15"),
                ssrc("a1", "audio", "bytesSent", "25600", "packetsSent", "600", "audioInputLevel", "12000"),
                pair(true, "42"), pair(false, "99"));
        StatusBean video = second.statusVideoSends.get("v1");
        assertEquals(250, video.bitRate);
        // Loss is lost delta * 100 / (sent delta + lost delta): 5 * 100 / (100 + 5) = 4 in integer
        // math.
        assertEquals(100 * 5 / 105, video.packetLostRate);
        assertEquals(50, second.statusAudioSend.bitRate);
        assertEquals(300, second.bitRateSend);
        assertEquals(42, second.rtt);
        assertEquals("input 6", levels.get(levels.size() - 1));
    }

    @Test
    public void receiveRatesAndLossPerOwner() {
        owners.put("t1", "bob");
        owners.put("t2", "bob");
        parse(ssrc("t1", "video", "bytesReceived", "128000", "packetsReceived", "1000", "packetsLost", "10"),
                ssrc("t2", "audio", "bytesReceived", "12800", "packetsReceived", "500", "packetsLost", "0",
                        "audioOutputLevel", "12000"));
        // Same arithmetic on the receive side: 250 for video and 50 for audio, and video loss 5 *
        // 100 / 105 = 4. The t9 report has no owner and is dropped.
        StatusReport second = parse(ssrc("t1", "video", "bytesReceived", "160000", "packetsReceived", "1100", "packetsLost", "15"),
                ssrc("t2", "audio", "bytesReceived", "25600", "packetsReceived", "600", "packetsLost", "0",
                        "audioOutputLevel", "3000"),
                ssrc("t9", "video", "bytesReceived", "999999", "packetsReceived", "5"));
        assertEquals(250, second.statusVideoRcvs.get("bob").bitRate);
        assertEquals(4, second.statusVideoRcvs.get("bob").packetLostRate);
        assertEquals(50, second.statusAudioRcvs.get("bob").bitRate);
        assertEquals(0, second.statusAudioRcvs.get("bob").packetLostRate);
        assertEquals(300, second.bitRateRcv);
        // t9 has no owner entry, so only bob's video is counted.
        assertEquals(1, second.statusVideoRcvs.size());
        // The received-level entry is the second-to-last callback of this parse, which reflects
        // the audioOutputLevel of 3000.
        assertEquals("received {bob=3}", levels.get(levels.size() - 2));

        // Nothing new received: 100% loss, no rate.
        StatusReport third = parse(ssrc("t1", "video", "bytesReceived", "160000", "packetsReceived", "1100", "packetsLost", "15"));
        assertEquals(100, third.statusVideoRcvs.get("bob").packetLostRate);
        assertEquals(0, third.statusVideoRcvs.get("bob").bitRate);
    }
}
