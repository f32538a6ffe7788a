// Stand-in for the media engine's camera enumerator (a device stand-in, no real camera).
package cn.rongcloud.rtc.core;

/**
 * Two cameras, "front" (front-facing) and "back". With captureToTexture the capturers deliver
 * texture frames.
 */
public class Camera1Enumerator implements CameraEnumerator {
    static final String FRONT = "front";
    static final String BACK = "back";

    private final boolean captureToTexture;

    public Camera1Enumerator(boolean captureToTexture) {
        this.captureToTexture = captureToTexture;
    }

    @Override
    public String[] getDeviceNames() {
        return new String[] {FRONT, BACK};
    }

    @Override
    public boolean isFrontFacing(String deviceName) {
        return FRONT.equals(deviceName);
    }

    @Override
    public CameraVideoCapturer createCapturer(String deviceName, CameraVideoCapturer.CameraEventsHandler eventsHandler) {
        if (!FRONT.equals(deviceName) && !BACK.equals(deviceName)) {
            return null;
        }
        return new CameraVideoCapturer(FRONT.equals(deviceName), captureToTexture, eventsHandler);
    }
}
