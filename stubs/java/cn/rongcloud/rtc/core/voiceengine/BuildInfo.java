// Stand-in for the media engine's device/permission info (no real media).
package cn.rongcloud.rtc.core.voiceengine;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Process;
import android.util.Log;

import cn.rongcloud.rtc.core.ContextUtils;

/**
 * Permission check for capture.
 */
public class BuildInfo {
    private static final String TAG = "BuildInfo";

    /**
     * @return true only when RECORD_AUDIO and CAMERA are granted to the application
     */
    public static boolean checkSelfPermission() {
        Context context = ContextUtils.getApplicationContext();
        if (context == null) {
            context = currentApplication();
        }
        if (context == null) {
            return false;
        }
        return isGranted(context, Manifest.permission.RECORD_AUDIO)
                && isGranted(context, Manifest.permission.CAMERA);
    }

    private static boolean isGranted(Context context, String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid())
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * The running application, found through the hidden ActivityThread.currentApplication().
     */
    private static Context currentApplication() {
        try {
            return (Context) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
        } catch (Exception e) {
            Log.e(TAG, "no current application", e);
            return null;
        }
    }
}
