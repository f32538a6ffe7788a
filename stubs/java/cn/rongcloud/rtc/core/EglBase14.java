// Stand-in for the media engine's EGL 1.4 support probe (no real EGL).
package cn.rongcloud.rtc.core;

import android.os.Build;

/**
 * EGL 1.4 is there from API 18 on.
 */
public class EglBase14 {
    public static boolean isEGL14Supported() {
        return Build.VERSION.SDK_INT >= 18;
    }
}
