// Stand-in for the media engine's log sink (no real media).
package cn.rongcloud.rtc.core;

import android.util.Log;

/**
 * A log sink at a given severity; the stand-in only logs its creation.
 */
public class EngineCallbackLogSink {
    private final Logging.Severity severity;

    public EngineCallbackLogSink(Logging.Severity severity) {
        this.severity = severity;
        Log.d("EngineCallbackLogSink", "created with " + severity);
    }
}
