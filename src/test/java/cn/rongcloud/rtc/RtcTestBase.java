package cn.rongcloud.rtc;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;

import cn.rongcloud.rtc.callback.JoinRoomUICallBack;
import cn.rongcloud.rtc.callback.RongRTCResultUICallBack;
import cn.rongcloud.rtc.room.RongRTCRoom;

import io.rong.imlib.IMLibRTCClient;
import io.rong.imlib.RongIMClient;

import java.util.concurrent.Callable;

import mediaserver.MediaServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Joins the library as the program does: media server stand-in on 127.0.0.1 named by the VoIP
 * info, the module loaded by the IM stand-in's host side, "alice" signed in. Each test class runs
 * in a JVM of its own (surefire reuseForks=false), so the library's singletons start clean.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class RtcTestBase {
    protected static final String ROOM = "room1";
    protected static MediaServer server;
    protected Application app;

    @Before
    public void setUpHost() {
        if (server == null) {
            server = new MediaServer();
            server.start();
        }
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
        RongIMClient.init(app, "test-app-key");
        IMLibRTCClient.getInstance().setVoIPInfo(voipInfo(server.url()));
        RongIMClient.signIn("alice");
    }

    @After
    public void leaveRoom() throws Exception {
        if (CenterManager.getInstance().getRongRTCRoom() != null) {
            Result quit = new Result();
            CenterManager.getInstance().quitRoom(ROOM, quit);
            quit.await();
        }
        idle();
    }

    protected static String voipInfo(String mediaServer) {
        return "{\"callEngine\":[{\"engineType\":4,\"mediaServer\":\"" + mediaServer + "\",\"maxStreamCount\":30}]}";
    }

    /** Runs what is posted to the main looper. */
    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds (10 s at most). */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 10000;
        while (true) {
            idle();
            if (condition.call()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            Thread.sleep(10);
        }
    }

    protected RongRTCRoom join() throws Exception {
        JoinResult joined = new JoinResult();
        CenterManager.getInstance().joinRoom(ROOM, joined);
        return joined.await();
    }

    /** A UI callback that records its outcome. */
    protected static class Result extends RongRTCResultUICallBack {
        public volatile Boolean ok;
        public volatile RTCErrorCode error;

        @Override
        public void onUiSuccess() {
            ok = true;
        }

        @Override
        public void onUiFailed(RTCErrorCode errorCode) {
            error = errorCode;
            ok = false;
        }

        public boolean await() throws Exception {
            waitFor(() -> ok != null);
            return ok;
        }
    }

    protected static class JoinResult extends JoinRoomUICallBack {
        public volatile RongRTCRoom room;
        public volatile RTCErrorCode error;

        @Override
        public void onUiSuccess(RongRTCRoom rongRTCRoom) {
            room = rongRTCRoom;
        }

        @Override
        public void onUiFailed(RTCErrorCode errorCode) {
            error = errorCode;
        }

        public RongRTCRoom await() throws Exception {
            waitFor(() -> room != null || error != null);
            return room;
        }
    }
}
