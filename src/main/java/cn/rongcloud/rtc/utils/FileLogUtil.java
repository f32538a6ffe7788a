/*
 * Appends timestamped messages to a single log file once file logging is switched on. setFileLog
 * must be called first, because write does nothing until it sets the enable flag. setFileLog may
 * also replace the default path under external storage. Each write builds one line, creates any
 * missing directories and the file, then appends and closes. delete removes the file at the
 * current path, and I/O failures in write are passed to FinLog rather than thrown.
 */
package cn.rongcloud.rtc.utils;

import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class FileLogUtil {
    /**
     * Off by default; only setFileLog turns it on, and nothing here turns it off again.
     */
    private static boolean enableFileLog;
    private final static String DATEFORMAT = "yyyy-MM-dd";
    private static String mLogPath =
            Environment.getExternalStorageDirectory().toString()
                    + File.separator
                    + "RongRTC"
                    + File.separator
                    + "Log"
                    + File.separator
                    + "Log"
                    + ".log";
    /**
     * Gives each thread its own formatter, since SimpleDateFormat keeps mutable state and cannot
     * be shared across threads.
     */
    private static ThreadLocal<SimpleDateFormat> threadDate = new ThreadLocal<SimpleDateFormat>()
    {
        protected synchronized SimpleDateFormat initialValue()
        {
            return new SimpleDateFormat(DATEFORMAT);
        }
    };

    public static void setFileLog(String path) {
        enableFileLog = true;
        // A null or empty path still enables logging but keeps the current path.
        if (!TextUtils.isEmpty(path)) {
            Log.i("FileLogUtil","file log path = " + path);
            mLogPath = path;
        }
    }

    private static String getDateString() {
        return threadDate.get().format(new Date(System.currentTimeMillis()));
    }
    public static String data_Format(long time) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date date = new Date(time);
        String timestr = sdf.format(date);
        return timestr;
    }
    public static void delete() {
        String curLogPath = mLogPath;
        File file = new File(curLogPath);
        file.getParentFile().mkdirs();
        if(file.exists())
            file.delete();
    }

    public static void write(String msg) {
        if (!enableFileLog) {
            return;
        }
        try {
            StringBuffer sb = new StringBuffer();
            // Each entry starts with a newline, so the file gets "\n[yyyy-MM-dd HH:mm:ss][msg]"
            // per call.
            sb.append("\n");
            sb.append("[" + data_Format(System.currentTimeMillis()) + "]");
            sb.append("[" + msg + "]");
            String curLogPath = mLogPath;
            File file = new File(curLogPath);
            file.getParentFile().mkdirs();
            if (!file.exists()) {
                file.createNewFile();
            }
            // Opens in append mode and closes on every call, even a failed one, so each entry is
            // written before the method returns.
            try (FileWriter fileWriter = new FileWriter(file, true)) {
                fileWriter.append(sb);
                fileWriter.flush();
            }
        } catch (IOException e) {
            FinLog.e("FileLogUtil", e.getMessage());
        }

    }
}
