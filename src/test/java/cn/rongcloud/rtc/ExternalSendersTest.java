/*
 * Checks the external senders that CenterManager hands out. While a recording runs, the audio
 * sender's bytes go to the recording file. The video sender writes its size and frame rate into
 * the shared RongRTCConfig. Both tests depend on the create calls of the CenterManager singleton
 * returning the first sender on every later call.
 */
package cn.rongcloud.rtc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import cn.rongcloud.rtc.engine.connection.RongRTCAudioSender;
import cn.rongcloud.rtc.engine.connection.RongRTCVideoSender;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ExternalSendersTest extends RtcTestBase {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * The engine hands its audio input to a sender made before joining; while a recording is
     * on, what the sender sends goes to the file. A path that cannot be opened gives -1.
     */
    @Test
    public void recordsTheAudioSentThroughTheSender() throws Exception {
        CenterManager manager = CenterManager.getInstance();
        RongRTCAudioSender sender = manager.createAudioSender(16000, 1);
        // The second create call returns the first sender, so its different rate and channel count
        // do not make a new one.
        assertSame(sender, manager.createAudioSender(48000, 2));
        assertNotNull(join());
        File file = new File(folder.getRoot(), "audio.pcm");
        assertEquals(0, manager.startAudioRecording(file.getPath()));
        sender.send(new byte[] {1, 2, 3, 4}, 4);
        // The length argument limits what is taken: of these four bytes only 5, 6 and 7 reach the
        // file, which gives the seven-byte array expected below.
        sender.send(new byte[] {5, 6, 7, 8}, 3);
        assertEquals(0, manager.stopAudioRecording());
        // This is sent after the recording stopped, so these two bytes must not appear in the
        // file.
        sender.send(new byte[] {9, 9}, 2);
        assertArrayEquals(new byte[] {1, 2, 3, 4, 5, 6, 7}, Files.readAllBytes(file.toPath()));

        // The parent of this path is the existing regular file audio.pcm, so the directory can
        // never exist and opening fails with -1.
        assertEquals(-1, manager.startAudioRecording(new File(file, "no-dir/audio.pcm").getPath()));
    }

    /**
     * The video sender writes its size and rate into the configuration; rate 0 keeps the rate,
     * and a second call returns the first sender.
     */
    @Test
    public void videoSenderSetsTheConfiguredSizeAndRate() {
        CenterManager manager = CenterManager.getInstance();
        RongRTCVideoSender sender = manager.createVideoSender(640, 360, 20);
        RongRTCConfig config = manager.getRTCConfig();
        assertEquals(640, config.getVideoWidth());
        assertEquals(360, config.getVideoHeight());
        assertEquals(20, config.getVideoFps());
        // Rate 0 leaves the fps at 20, while width and height still change. The config object is
        // not fetched again, so the one read earlier must show the new size.
        assertSame(sender, manager.createVideoSender(1280, 720, 0));
        assertEquals(1280, config.getVideoWidth());
        assertEquals(720, config.getVideoHeight());
        assertEquals(20, config.getVideoFps());
    }
}
