/*
 * Checks, through the whole SDK set up by RtcTestBase, that a registered status report listener
 * gets connection stats and audio levels once alice has published and subscribed bob's streams.
 * The listener may run on other threads, so it appends to copy-on-write lists, and the test polls
 * them with waitFor. Each poll first calls ticked(), which moves Robolectric's main looper clock
 * on so the SDK's periodic stats work can fall due.
 */
package cn.rongcloud.rtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import cn.rongcloud.rtc.engine.connection.RongRTCAudioSender;
import cn.rongcloud.rtc.engine.report.StatusReport;
import cn.rongcloud.rtc.events.RongRTCStatusReportListener;
import cn.rongcloud.rtc.room.RongRTCRoom;
import cn.rongcloud.rtc.stream.local.RongRTCCapture;
import cn.rongcloud.rtc.user.RongRTCRemoteUser;

import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;

public class StatusReportTest extends RtcTestBase {
    /**
     * All three lists are appended to by the listener while the test thread reads them inside
     * waitFor, so they must tolerate concurrent reads and writes.
     */
    private final List<StatusReport> reports = new CopyOnWriteArrayList<>();
    private final List<String> inputLevels = new CopyOnWriteArrayList<>();
    private final List<HashMap<String, String>> receivedLevels = new CopyOnWriteArrayList<>();

    /**
     * Stats polling starts when a subscribed stream arrives with a listener registered; reports
     * then carry the bitrate of the audio sent through the sender, the round trip time and the
     * audio levels. A muted microphone's input level is not reported.
     */
    @Test
    public void reportsStatsAndAudioLevelsOfTheConnection() throws Exception {
        CenterManager manager = CenterManager.getInstance();
        RongRTCAudioSender sender = manager.createAudioSender(48000, 1);
        manager.registerStatusReportListener(new RongRTCStatusReportListener() {
            @Override
            public void onAudioReceivedLevel(HashMap<String, String> audioLevel) {
                // Copies the map, so the recorded entry keeps what was reported in this callback
                // even if the caller changes its own map later.
                receivedLevels.add(new HashMap<>(audioLevel));
            }

            @Override
            public void onAudioInputLevel(String audioLevel) {
                inputLevels.add(audioLevel);
            }

            @Override
            public void onConnectionStats(StatusReport statusReport) {
                reports.add(statusReport);
            }
        });
        // Bob is added before alice joins, so the joined room already has him as a remote user for
        // getRemoteUser below.
        addMember("bob", false);
        RongRTCRoom room = join();
        Result published = new Result();
        manager.getLocalUser().publishDefaultAVStream(published);
        assertTrue(published.await());
        RongRTCRemoteUser bob = room.getRemoteUser("bob");
        Result subscribed = new Result();
        bob.subscribeAvStream(bob.getRemoteAVStreams(), subscribed);
        assertTrue(subscribed.await());

        // 1600 samples of amplitude 12000 (16-bit little endian): level 12000 / 1000 -> step 6
        byte[] pcm = new byte[3200];
        // Each pair is low byte 0xE0, high byte 0x2E, so every 16-bit sample is 0x2EE0 = 12000,
        // which is also the buffer's peak.
        for (int i = 0; i < pcm.length; i += 2) {
            pcm[i] = (byte) 0xE0;
            pcm[i + 1] = (byte) 0x2E;
        }
        sender.send(pcm, pcm.length);
        // ticked() always returns true, so it only adds its 100 ms clock step before the real
        // checks run.
        waitFor(() -> ticked() && sentReport() != null && inputLevels.contains("6"));
        StatusReport report = sentReport();
        assertEquals(1, report.rtt);
        assertNotNull(report.statusAudioSend);
        assertEquals("alice_RongCloudRTC_audio", report.statusAudioSend.id);
        // The received-level map is keyed by stream id, here bob's "bob_RongCloudRTC"; the latest
        // map reported is the one checked.
        assertEquals("0", receivedLevels.get(receivedLevels.size() - 1).get("bob_RongCloudRTC"));

        RongRTCCapture.getInstance().muteMicrophone(true);
        // Sizes are taken after muting, so any later growth of inputLevels could only come from
        // polls made while muted.
        int inputs = inputLevels.size();
        int received = receivedLevels.size();
        // Waiting for at least two more received-level reports makes sure more than one stats poll
        // ran after the mute.
        waitFor(() -> ticked() && receivedLevels.size() > received + 1);
        assertEquals(inputs, inputLevels.size());
    }

    /** Robolectric's clock stands still: move it on so the 1 s stats polls fall due. */
    private static boolean ticked() {
        // Each call moves the clock 100 ms, so about ten waitFor polls make up one 1 s stats
        // period.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return true;
    }

    /**
     * Returns the first report that shows bytes going out; earlier reports can come before the PCM
     * was sent. Gives null until one exists, which keeps the waitFor above polling.
     */
    private StatusReport sentReport() {
        for (StatusReport report : reports) {
            if (report.bitRateSend > 0) {
                return report;
            }
        }
        return null;
    }
}
