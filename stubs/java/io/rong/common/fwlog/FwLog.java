// Stand-in for the IM library's file/report log (io.rong.common.fwlog.FwLog), in memory; not the
// real library.
package io.rong.common.fwlog;

import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Writes to android.util.Log. Runs inside CenterManager's static block, so it loads on its own,
 * touches nothing of the RTC library and never throws.
 */
public class FwLog {

    /**
     * Levels as the callers use them: 2 error, 3 warn, 4 info, 5 debug, 6 verbose. The type is
     * only shown. The message is the keys followed by the values, separated by "|".
     */
    public static void write(int level, int type, String tag, String keys, Object... values) {
        try {
            StringBuilder sb = new StringBuilder();
            sb.append('[').append(type).append("] ").append(keys).append(": ");
            if (values != null) {
                for (int i = 0; i < values.length; i++) {
                    if (i > 0) {
                        sb.append('|');
                    }
                    sb.append(values[i]);
                }
            }
            Log.println(priority(level), String.valueOf(tag), sb.toString());
        } catch (Throwable ignored) {
            // logging only
        }
    }

    public static String stackToString(Throwable t) {
        if (t == null) {
            return "";
        }
        try {
            StringWriter writer = new StringWriter();
            t.printStackTrace(new PrintWriter(writer));
            return writer.toString();
        } catch (Throwable e) {
            return String.valueOf(t);
        }
    }

    private static int priority(int level) {
        switch (level) {
            case 2:
                return Log.ERROR;
            case 3:
                return Log.WARN;
            case 4:
                return Log.INFO;
            case 5:
                return Log.DEBUG;
            default:
                return Log.VERBOSE;
        }
    }
}
