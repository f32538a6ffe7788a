// Stand-in for the IM library's log class (io.rong.common.RLog), in memory; not the real library.
package io.rong.common;

import android.util.Log;

/**
 * Writes to android.util.Log and never throws.
 */
public class RLog {

    public static void d(String tag, String msg) {
        try {
            Log.d(tag, String.valueOf(msg));
        } catch (Throwable ignored) {
            // logging only
        }
    }

    public static void e(String tag, String msg) {
        try {
            Log.e(tag, String.valueOf(msg));
        } catch (Throwable ignored) {
            // logging only
        }
    }

    public static void e(String tag, String msg, Throwable t) {
        try {
            Log.e(tag, String.valueOf(msg), t);
        } catch (Throwable ignored) {
            // logging only
        }
    }
}
