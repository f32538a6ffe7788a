// Stand-in for the media engine's camera enumerator (a device stand-in, no real camera).
package cn.rongcloud.rtc.core;

/**
 * Names the cameras and makes capturers for them.
 */
public interface CameraEnumerator {
    String[] getDeviceNames();

    boolean isFrontFacing(String deviceName);

    /**
     * @return null when there is no camera of that name
     */
    CameraVideoCapturer createCapturer(String deviceName, CameraVideoCapturer.CameraEventsHandler eventsHandler);
}
