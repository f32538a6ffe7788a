/*
 * Builds report tags from an app or library prefix, an operation tag and a kind suffix, then
 * writes them with their key list and values to FwLog. Plain reports go out at level 4 and error
 * reports at level 2, and both go through write.
 */
package cn.rongcloud.rtc.utils;

import io.rong.common.fwlog.FwLog;

public class ReportUtil {
    public static final String SUFFIX_TASK = "-T";
    public static final String SUFFIX_RESULT = "-R";
    public static final String SUFFIX_STATUS = "-S";
    public static final String SUFFIX_ERROR = "-E";
    public static final String SUFFIX_OPERATION = "-O";
    /**
     * Keys are a "|"-separated list naming the values in order, here roomId and then code.
     */
    public static final String KEY_ROOMIDCODE = "roomId|code";
    public static final String KEY_CODE = "code";
    public static final String KEY_ROOMID = "roomId";
    public static final String TAG_JOINROOM = "joinRoom";
    public static final String TAG_LEAVEROOM = "leaveRoom";
    public static final String TAG_PUBLISH = "publishAVStream";
    public static final String TAG_UNPUBLISH = "unpublishAVStream";
    public static final String TAG_SUBSCRIBE = "subscribeAVStreams";
    public static final String TAG_UNSUBSCRIBE = "unsubscribeAVStreams";
    public static final String TAG_RESETICE = "resetICE";
    public static final String PREFIX_APP = "A-";
    public static final String PREFIX_LIB = "L-";


    public static void appReportR(String tag, String roomId, int code) {
        // For tag "joinRoom" this writes the tag "A-joinRoom-R" with keys "roomId|code" and values
        // roomId, code.
        report(PREFIX_APP  + tag + SUFFIX_RESULT, KEY_ROOMIDCODE, roomId, code);
    }

    public static void appReport(String tag, String suffix, String keys, Object... values) {
        report(PREFIX_APP  + tag + suffix, keys, values);
    }

    public static void libReport(String tag, String suffix, String keys, Object... values) {
        report(PREFIX_LIB  + tag + suffix, keys, values);
    }

    public static void report(String tag, String keys, Object... values) {
        write(4, tag, keys, values);
    }

    public static void appReportE(String tag, String roomId, int code) {
        write(2, PREFIX_APP  + tag + SUFFIX_ERROR, KEY_ROOMIDCODE, roomId, code);
    }


    public static void libReportE(String tag, String roomId, int code) {
        write(2, PREFIX_LIB  + tag + SUFFIX_ERROR, KEY_ROOMIDCODE, roomId, code);
    }


    /**
     * Adds only the "-E" suffix, so the caller supplies any prefix; for example "L-resetICE"
     * becomes "L-resetICE-E".
     */
    public static void reportE(String tag, String keys, Object... values) {
        write(2, tag + SUFFIX_ERROR, keys, values);
    }

    private static void write(int level, String tag, String keys, Object... values) {
        // Every report method ends here with the same 4096 argument; only the level differs.
        FwLog.write(level, 4096, tag, keys, values);
    }
}
