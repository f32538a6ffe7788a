/*
 * Robolectric tests of camera capture and video size changes, driven through CenterManager and
 * RongRTCCapture after joining a room. A picture is checked by laying the view out and drawing it
 * into a canvas that records the last rectangle's size and any mirroring scale. Effects on the
 * server are checked through the requests server recorded. The tests wait on events or requests,
 * except for the fixed sleep that confirms frames stop.
 */
package cn.rongcloud.rtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Canvas;
import android.graphics.Paint;

import cn.rongcloud.rtc.core.CameraVideoCapturer;
import cn.rongcloud.rtc.engine.view.RongRTCVideoView;
import cn.rongcloud.rtc.stream.local.RongRTCCapture;

import com.sun.net.httpserver.HttpServer;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

/** Native graphics, so a canvas sees the view's own drawing calls. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CameraTest extends RtcTestBase {
    /**
     * Event text that marks the first drawn frame. Each test waits for it in events before looking
     * at the picture.
     */
    private static final String FIRST_FRAME = "onFirstFrameDraw alice RongCloudRTC";

    /** A canvas that keeps the size of the last picture drawn on it and whether it was mirrored. */
    private static class FrameCanvas extends Canvas {
        float width;
        float height;
        boolean mirrored;

        @Override
        public void scale(float sx, float sy) {
            // A negative x scale is a horizontal flip. The |= keeps the flag set once any call
            // flipped, even if later calls do not.
            mirrored |= sx < 0;
            super.scale(sx, sy);
        }

        @Override
        public void drawRect(float left, float top, float right, float bottom, Paint paint) {
            // Only the size is kept; nothing is painted. Each call overwrites the last, so the
            // final rectangle drawn decides the result.
            width = right - left;
            height = bottom - top;
        }
    }

    /** What the view draws now, laid out as a 1280 x 1280 square. */
    private static FrameCanvas drawn(RongRTCVideoView view) {
        // A square layout lets the drawn rectangle's shape follow the frame, not the view.
        view.layout(0, 0, 1280, 1280);
        FrameCanvas canvas = new FrameCanvas();
        view.draw(canvas);
        return canvas;
    }

    /** Long side over short side of the picture the view draws. */
    private static float aspect(RongRTCVideoView view) {
        FrameCanvas canvas = drawn(view);
        // The ratio ignores orientation: 480x640 and 640x480 both give 1.333, so rotation does not
        // affect the checks.
        return Math.max(canvas.width, canvas.height) / Math.min(canvas.width, canvas.height);
    }

    @Test
    public void previewsTheCameraSwitchesItAndStops() throws Exception {
        join();
        AtomicInteger frames = new AtomicInteger();
        // Counts frames and returns the texture id unchanged, so the preview itself is not
        // altered.
        CenterManager.getInstance().registerVideoFrameListener((textureId, width, height) -> {
            frames.incrementAndGet();
            return textureId;
        });
        RongRTCCapture capture = RongRTCCapture.getInstance();
        RongRTCVideoView view = CenterManager.getInstance().createVideoView(app);
        capture.setRongRTCVideoView(view);
        capture.startCameraCapture();
        waitFor(() -> events.contains(FIRST_FRAME));
        FrameCanvas picture = drawn(view);
        // The default capture draws a 4:3 picture, and the camera used at start is mirrored.
        assertEquals(640f / 480f, picture.width / picture.height, 0.01f);
        assertTrue(picture.mirrored);

        AtomicReference<Boolean> front = new AtomicReference<>();
        // The switch is asynchronous. The handler records which camera is now active, and the wait
        // below blocks until it has done so.
        capture.switchCamera(new CameraVideoCapturer.CameraSwitchHandler() {
            @Override
            public void onCameraSwitchDone(boolean isFrontCamera) {
                front.set(isFrontCamera);
            }

            @Override
            public void onCameraSwitchError(String errorDescription) {
            }
        });
        waitFor(() -> front.get() != null);
        assertFalse(front.get());
        assertFalse(capture.isFrontCamera());
        // The back camera's preview is drawn without mirroring.
        assertFalse(drawn(view).mirrored);

        capture.stopCameraCapture();
        // Read right after stopping. At least one frame must have reached the listener before the
        // stop.
        int stoppedAt = frames.get();
        assertTrue(stoppedAt > 0);
        // 15 frames a second were coming; none may follow the stop.
        Thread.sleep(300);
        // 300 ms at 15 fps would be four or five frames, so an unchanged count shows capture
        // really stopped.
        assertEquals(stoppedAt, frames.get());
    }

    @Test
    public void viewSetAfterTheCameraStartedGetsItsFrames() throws Exception {
        join();
        // Capture starts before any view exists. The view set afterwards must still receive frames
        // and draw them mirrored.
        RongRTCCapture.getInstance().startCameraCapture();
        RongRTCVideoView view = CenterManager.getInstance().createVideoView(app);
        RongRTCCapture.getInstance().setRongRTCVideoView(view);
        waitFor(() -> events.contains(FIRST_FRAME));
        assertTrue(drawn(view).mirrored);
    }

    @Test
    public void changesTheVideoSize() throws Exception {
        // The tiny stream is enabled before joining, so each resolution request also carries a
        // small size, which is checked at the end.
        RongRTCCapture.getInstance().setRTCConfig(new RongRTCConfig.Builder().enableTinyStream(true).build());
        join();
        RongRTCVideoView view = CenterManager.getInstance().createVideoView(app);
        RongRTCCapture.getInstance().setRongRTCVideoView(view);
        RongRTCCapture.getInstance().startCameraCapture();
        waitFor(() -> events.contains(FIRST_FRAME));
        assertEquals(640f / 480f, aspect(view), 0.01f);
        Result published = new Result();
        CenterManager.getInstance().getLocalUser().publishDefaultAVStream(published);
        // The stream is published before any size change; the request checks below depend on this
        // order.
        assertTrue(published.await());

        // The same size at another rate changes nothing; another size does, and so does the way back.
        CenterManager.getInstance().changeVideoSize(RongRTCConfig.RongRTCVideoProfile.RONGRTC_VIDEO_PROFILE_480P_30f_1);
        CenterManager.getInstance().changeVideoSize(RongRTCConfig.RongRTCVideoProfile.RONGRTC_VIDEO_PROFILE_720P_15f);
        // Waiting for the drawn ratio of 1280/720 ≈ 1.778 makes sure the 720p change took effect
        // before the next pair is sent.
        waitFor(() -> Math.abs(aspect(view) - 1280f / 720f) < 0.01f);
        CenterManager.getInstance().changeVideoSize(RongRTCConfig.RongRTCVideoProfile.RONGRTC_VIDEO_PROFILE_720P_30f);
        CenterManager.getInstance().changeVideoSize(RongRTCConfig.RongRTCVideoProfile.RONGRTC_VIDEO_PROFILE_480P_15f_1);
        waitFor(() -> Math.abs(aspect(view) - 640f / 480f) < 0.01f);
        // The last change is to 480X640. Waiting for its request avoids counting requests before
        // it arrives.
        waitFor(() -> changes().contains("\"480X640\""));
        String[] changes = changes().split("\n");
        // Four calls give two lines because the two same-size calls sent no request.
        assertEquals(2, changes.length);
        // The first request pairs 720X1280 with "96X176"; the second carries "128X176".
        assertTrue(changes[0].contains("\"720X1280\"") && changes[0].contains("\"96X176\""));
        assertTrue(changes[1].contains("\"128X176\""));
    }

    @Test
    public void changesTheVideoSizeBeforeJoiningAndBearsAnAnswerThatIsNoJson() throws Exception {
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        // Exceptions on any thread are collected here instead of ending the run, so a crash on a
        // background HTTP thread fails the assert below.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        // The resolution path answers "busy", a body that is not JSON. The finally block stops
        // this server.
        HttpServer front = front("/server/resolution/change", "busy");
        try {
            CenterManager.getInstance().changeVideoSize(RongRTCConfig.RongRTCVideoProfile.RONGRTC_VIDEO_PROFILE_720P_15f);
            // Before joining, the new profile's width of 720 is already in the config.
            assertEquals(720, CenterManager.getInstance().getRTCConfig().getVideoWidth());
            join();
            CenterManager.getInstance().changeVideoSize(RongRTCConfig.RongRTCVideoProfile.RONGRTC_VIDEO_PROFILE_480P_15f_1);
            // The quit is answered after the change, on the same HTTP thread.
            Result quit = new Result();
            CenterManager.getInstance().quitRoom(ROOM, quit);
            assertTrue(quit.await());
            // No thread may have thrown while handling the non-JSON answer.
            assertEquals(Collections.emptyList(), crashes);
        } finally {
            front.stop(0);
        }
    }

    /** The resolution changes the media server got, one a line. */
    private static String changes() {
        // Keeps only resolution-change requests, one per '\n'-ended line, so split counts them.
        // The trailing space in the prefix keeps longer paths out.
        StringBuilder changes = new StringBuilder();
        for (String request : server.requests()) {
            if (request.startsWith("/server/resolution/change ")) {
                changes.append(request).append('\n');
            }
        }
        return changes.toString();
    }
}
