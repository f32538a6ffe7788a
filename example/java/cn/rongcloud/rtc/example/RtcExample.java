/*
 * Runs one session end to end as a JUnit test under Robolectric. It starts a local MediaServer,
 * grants camera and audio permissions, initialises the IM client with VoIP info that names that
 * server, and signs in. It then joins "room1", starts camera capture into a view, publishes the
 * default streams, prints their URLs and quits. Every asynchronous library call is followed by
 * await(), which drives the main looper so the posted UI callbacks fill the shared result slot
 * that the next print reads. Each exit path stops the media server.
 */
package cn.rongcloud.rtc.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;

import cn.rongcloud.rtc.CenterManager;
import cn.rongcloud.rtc.RTCErrorCode;
import cn.rongcloud.rtc.callback.JoinRoomUICallBack;
import cn.rongcloud.rtc.callback.RongRTCResultUICallBack;
import cn.rongcloud.rtc.room.RongRTCRoom;
import cn.rongcloud.rtc.stream.local.RongRTCAVOutputStream;
import cn.rongcloud.rtc.stream.local.RongRTCCapture;

import io.rong.imlib.IMLibRTCClient;
import io.rong.imlib.RongIMClient;

import mediaserver.MediaServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: runs under Robolectric (the Android host). It does the IM library's part (media
 * server stand-in, VoIP info, loading the module, sign-in), then uses the library: join a room,
 * preview the camera, publish the default streams, print their media URLs, quit.
 */
@RunWith(RobolectricTestRunner.class)
public class RtcExample {

    private String[] result = new String[1];

    @Test
    public void run() throws Exception {
        // The IM library's part.
        MediaServer mediaServer = new MediaServer();
        mediaServer.start();
        Application app = RuntimeEnvironment.getApplication();
        // Granted through the Robolectric shadow before any library call, so permission checks on
        // this application pass.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
        RongIMClient.init(app, "example-app-key");
        // The engine entry takes the URL of the server started above, so mediaServer.start() must
        // come first.
        IMLibRTCClient.getInstance().setVoIPInfo("{\"callEngine\":[{\"engineType\":4,\"mediaServer\":\""
                + mediaServer.url() + "\",\"maxStreamCount\":30}]}");
        RongIMClient.signIn("alice");

        // The library's part.
        final RongRTCRoom[] room = new RongRTCRoom[1];
        CenterManager.getInstance().joinRoom("room1", new JoinRoomUICallBack() {
            @Override
            public void onUiSuccess(RongRTCRoom rongRTCRoom) {
                // Stores the room in the local array, the only way this anonymous callback can
                // hand it back to run().
                room[0] = rongRTCRoom;
                result[0] = "joined";
            }

            @Override
            public void onUiFailed(RTCErrorCode errorCode) {
                result[0] = "join failed: " + errorCode;
            }
        });
        // Without this wait the print would run before any callback had posted its answer.
        await();
        System.out.println("joinRoom: " + result[0]);
        // No room means the join failed or got no answer in time; the server is stopped so it does
        // not outlive the early return.
        if (room[0] == null) {
            mediaServer.stop();
            return;
        }
        System.out.println("room " + room[0].getRoomId() + ", user " + CenterManager.getInstance().getLocalUser().getUserId());

        // The view, made by CenterManager for this application, is given to the capture before the
        // camera starts.
        RongRTCCapture.getInstance().setRongRTCVideoView(CenterManager.getInstance().createVideoView(app));
        RongRTCCapture.getInstance().startCameraCapture();

        CenterManager.getInstance().getLocalUser().publishDefaultAVStream(resultCallBack());
        await();
        System.out.println("publishDefaultAVStream: " + result[0]);
        for (RongRTCAVOutputStream stream : CenterManager.getInstance().getLocalUser().getLocalAvStreams()) {
            System.out.println("  " + stream.getMediaType() + " " + stream.getTag() + ": " + stream.getMediaUrl());
        }

        // The room id comes from the joined room; the server is stopped after the quit answer,
        // whatever it was.
        CenterManager.getInstance().quitRoom(room[0].getRoomId(), resultCallBack());
        await();
        System.out.println("quitRoom: " + result[0]);
        mediaServer.stop();
    }

    /**
     * Makes a new callback on each call, writing "success", or "failed: " plus the error code,
     * into the shared slot.
     */
    private RongRTCResultUICallBack resultCallBack() {
        return new RongRTCResultUICallBack() {
            @Override
            public void onUiSuccess() {
                result[0] = "success";
            }

            @Override
            public void onUiFailed(RTCErrorCode errorCode) {
                result[0] = "failed: " + errorCode;
            }
        };
    }

    /** Runs the main looper until a result arrives (10 s at most), then takes it. */
    private void await() throws InterruptedException {
        // Cleared first so the previous step's answer is not mistaken for this one.
        result[0] = null;
        // Polls every 20 ms against a 10000 ms deadline, about 500 rounds; idling the main looper
        // runs whatever has been posted to it.
        long deadline = System.currentTimeMillis() + 10000;
        while (result[0] == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        if (result[0] == null) {
            result[0] = "no answer";
        }
    }
}
