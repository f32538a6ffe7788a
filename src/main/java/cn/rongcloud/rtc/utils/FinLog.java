/*
 * Forwards tagged messages to FwLog under an "RTCLog-" tag prefix, mapping v, i, w, d and e to
 * levels 6, 4, 3, 5 and 2.
 */
package cn.rongcloud.rtc.utils;

import io.rong.common.fwlog.FwLog;

public class FinLog {
    public static void v(String tag, String msg) {
        log(tag, msg, 6);
    }

    public static void i(String tag, String msg) {
        log(tag, msg, 4);
    }

    public static void w(String tag, String msg) {
        log(tag, msg, 3);
    }

    public static void d(String tag, String msg) {
        log(tag, msg, 5);
    }

    public static void e(String tag, String msg) {
        log(tag, msg, 2);
    }

    private static void log(String tag, String msg, int level) {
        // Levels up to 4 (i, w, e) pass 4096 and the others 1024; the current thread name is
        // passed as well.
        FwLog.write(level, level <= 4 ? 4096 : 1024, "RTCLog-" + tag, Thread.currentThread().getName(), msg);
    }

    public static void log(String tag, String msg) {
        FwLog.write(6, 1024, "RTCLog-" + tag, "content", msg);
    }
}
