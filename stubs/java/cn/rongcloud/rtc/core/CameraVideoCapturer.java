// Stand-in for the media engine's camera capturer (a device stand-in: blank frames, no real camera).
package cn.rongcloud.rtc.core;

import cn.rongcloud.rtc.CenterManager;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * A camera that, once started, delivers blank frames of the requested size at the requested rate
 * on its own thread until stopped: to its video source and to the ManualVideoCapture set as
 * observer. In texture mode each frame's texture first passes through
 * CenterManager.onTextureFrameCaptured, and the texture id it returns is the one delivered.
 */
public class CameraVideoCapturer extends VideoCapturer {
    /** The texture name the stand-in camera draws into in texture mode. */
    static final int CAMERA_TEXTURE_ID = 1;

    public interface CameraSwitchHandler {
        void onCameraSwitchDone(boolean isFrontCamera);

        void onCameraSwitchError(String errorDescription);
    }

    /**
     * Camera events; the project passes none.
     */
    public interface CameraEventsHandler {
    }

    private final boolean captureToTexture;
    private final ScheduledThreadPoolExecutor cameraExecutor;
    private volatile Thread cameraThread;
    private volatile boolean front;
    private volatile int width;
    private volatile int height;
    private volatile ManualVideoCapture manualObserver;
    private ScheduledFuture<?> capturing;

    CameraVideoCapturer(boolean front, boolean captureToTexture, CameraEventsHandler eventsHandler) {
        this.front = front;
        this.captureToTexture = captureToTexture;
        this.cameraExecutor = new ScheduledThreadPoolExecutor(1, new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread thread = new Thread(r, "CameraThread");
                thread.setDaemon(true);
                cameraThread = thread;
                return thread;
            }
        });
        // The thread goes away while the camera is idle and comes back for the next task.
        cameraExecutor.setKeepAliveTime(1, TimeUnit.SECONDS);
        cameraExecutor.allowCoreThreadTimeOut(true);
        cameraExecutor.setRemoveOnCancelPolicy(true);
    }

    /**
     * Starts (or restarts with new values) delivering width x height frames, framerate per second.
     */
    public synchronized void startCapture(int width, int height, int framerate) {
        if (capturing != null) {
            capturing.cancel(false);
        }
        this.width = width;
        this.height = height;
        long periodMicros = 1000000L / Math.max(1, framerate);
        capturing = cameraExecutor.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                captureFrame();
            }
        }, 0, periodMicros, TimeUnit.MICROSECONDS);
    }

    /**
     * Stops delivering; when it returns no frame is in flight any more (unless called from the
     * camera thread itself).
     */
    public void stopCapture() throws InterruptedException {
        synchronized (this) {
            if (capturing == null) {
                return;
            }
            capturing.cancel(false);
            capturing = null;
        }
        if (Thread.currentThread() == cameraThread) {
            return;
        }
        try {
            // Waits for a frame that is being delivered.
            cameraExecutor.submit(new Runnable() {
                @Override
                public void run() {
                }
            }).get();
        } catch (ExecutionException e) {
            throw new RuntimeException(e.getCause());
        }
    }

    /**
     * Flips between the front and the back camera, then tells the handler on the camera thread.
     */
    public void switchCamera(final CameraSwitchHandler switchHandler) {
        cameraExecutor.execute(new Runnable() {
            @Override
            public void run() {
                front = !front;
                if (switchHandler != null) {
                    switchHandler.onCameraSwitchDone(front);
                }
            }
        });
    }

    /**
     * The given capture also gets every camera frame.
     */
    public void setManualCaptureDataObserver(ManualVideoCapture manualVideoCapture) {
        this.manualObserver = manualVideoCapture;
    }

    private void captureFrame() {
        int w = width;
        int h = height;
        int textureId = 0;
        if (captureToTexture) {
            textureId = CenterManager.getInstance().onTextureFrameCaptured(CAMERA_TEXTURE_ID, w, h);
        }
        deliverFrame(w, h, textureId);
        ManualVideoCapture manual = manualObserver;
        if (manual != null) {
            manual.onFrameCaptured(w, h, textureId);
        }
    }
}
