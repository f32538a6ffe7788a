// Stand-in for the media engine's holder of the application context (no real media).
package cn.rongcloud.rtc.core;

import android.content.Context;

/**
 * Keeps the application context handed to RongRTCConnectionFactory.initializeAndroidGlobals.
 */
public class ContextUtils {
    private static volatile Context applicationContext;

    static void initialize(Context context) {
        applicationContext = context == null ? null : context.getApplicationContext();
    }

    /**
     * @return the kept application context, or null before initializeAndroidGlobals
     */
    public static Context getApplicationContext() {
        return applicationContext;
    }
}
