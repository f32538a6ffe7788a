// Stand-in for the media engine's logging switches (no real media).
package cn.rongcloud.rtc.core;

import android.util.Log;

import java.util.EnumSet;

/**
 * Tracing switches; the stand-in only logs that they were set.
 */
public class Logging {
    private static final String TAG = "EngineLogging";

    public enum TraceLevel {
        TRACE_DEFAULT
    }

    public enum Severity {
        LS_NONE
    }

    public static void enableTracing(String path, EnumSet<TraceLevel> levels) {
        // Only logs here, while the engine writes trace output.
        Log.d(TAG, "enableTracing " + path + " " + levels);
    }
}
