/*
 * Checks how a registered RongRTCVideoFrameListener takes part in camera capture, and how a failed
 * view setup is reported. The shared listener records every texture id it gets in processed and
 * always returns 42. A 42 reaching the local track's renderer therefore proves the listener chose
 * the texture. The registration lives on the CenterManager singleton, so it is removed after each
 * test. capturedTextures performs the join, the camera start and the renderer hookup in the order
 * the tests need.
 */
package cn.rongcloud.rtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import cn.rongcloud.rtc.core.EglBaseManager;
import cn.rongcloud.rtc.core.VideoRenderer;
import cn.rongcloud.rtc.events.RongRTCVideoFrameListener;
import cn.rongcloud.rtc.stream.local.RongRTCCapture;
import cn.rongcloud.rtc.stream.local.RongRTCLocalSourceManager;
import cn.rongcloud.rtc.utils.RongRTCUtils;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Test;

public class FrameListenersTest extends RtcTestBase {
    /**
     * The frame callbacks write this list and the test thread reads it, so a concurrent list is
     * used.
     */
    private final List<Integer> processed = new CopyOnWriteArrayList<>();
    private final RongRTCVideoFrameListener frameListener = (textureId, width, height) -> {
        processed.add(textureId);
        return 42;
    };

    @After
    public void unregister() {
        // Without this the singleton would keep the listener, and the next test's frames would
        // come back as 42.
        CenterManager.getInstance().unRegisterVideoFrameListener(frameListener);
    }

    /** Joins, starts the camera and returns the texture ids of the frames the local track gets. */
    private List<Integer> capturedTextures() throws Exception {
        assertNotNull(join());
        RongRTCCapture.getInstance().startCameraCapture();
        List<Integer> textures = new CopyOnWriteArrayList<>();
        RongRTCLocalSourceManager.getInstance().getVideoTrack()
                .addRenderer(new VideoRenderer(frame -> textures.add(frame.textureId)));
        // This blocks until at least one frame has arrived, so the returned list is never empty.
        waitFor(() -> !textures.isEmpty());
        return textures;
    }

    /**
     * With an EGL context the camera captures to textures, and each frame's texture is the one
     * the listener returns; without a listener the given texture is kept.
     */
    @Test
    public void frameListenerChoosesTheTextureInTextureMode() throws Exception {
        CenterManager manager = CenterManager.getInstance();
        // With no listener registered, the call passes the input texture 7 through unchanged.
        assertEquals(7, manager.onTextureFrameCaptured(7, 640, 480));
        manager.registerVideoFrameListener(frameListener);
        assertEquals(42, manager.onTextureFrameCaptured(7, 640, 480));
        // This drops the 7 recorded by the direct call, so processed afterwards shows only calls
        // made during real capture.
        processed.clear();
        List<Integer> textures = capturedTextures();
        assertEquals(42, (int) textures.get(0));
        assertFalse(processed.isEmpty());
    }

    @Test
    public void frameListenerIsSkippedWhenTextureCaptureIsOff() throws Exception {
        // With this debug setting, frames reach the track with texture id 0 and the listener is
        // never called, as the two assertions below require.
        RongRTCUtils.setDebugParameter(2, true, true, true);
        CenterManager.getInstance().registerVideoFrameListener(frameListener);
        List<Integer> textures = capturedTextures();
        assertEquals(0, (int) textures.get(0));
        assertTrue(processed.isEmpty());
    }

    /** A view attached after the shared EGL context was released reports the failure. */
    @Test
    public void eglListenerHearsAFailedViewSetup() throws Exception {
        List<String> failures = new CopyOnWriteArrayList<>();
        CenterManager.getInstance().registerEglEventsListener((userId, tag, e) -> failures.add(userId + " " + tag));
        assertNotNull(join());
        // All EGL bases are released after the join, so the view set next has no shared context
        // and its setup fails once capture starts.
        EglBaseManager.releaseAll();
        RongRTCCapture.getInstance().setRongRTCVideoView(CenterManager.getInstance().createVideoView(app));
        RongRTCCapture.getInstance().startCameraCapture();
        waitFor(() -> !failures.isEmpty());
        // The listener receives the user id and the tag of the failed view, joined here by a
        // space: the local user alice and the default tag RongCloudRTC.
        assertEquals("alice RongCloudRTC", failures.get(0));
    }
}
