package com.lantanix.android.util;

import android.content.Context;

import com.lantanix.android.Common;
import com.lantanix.android.HTApplication;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Wraps android.util.Log and also appends every line to a log file in the app's files directory,
 * which the settings screens can email or export. The file starts over once it passes
 * MAX_LOG_SIZE.
 */
public class Log {
    private static final String LOG_FILE_NAME = "app.log";
    private static final long MAX_LOG_SIZE = 1024 * 1024;
    private static final SimpleDateFormat TIME_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);

    private Log() {
    }

    public static void v(String tag, String msg) {
        android.util.Log.v(tag, msg);
        write("V", tag, msg, null);
    }

    public static void d(String tag, String msg) {
        android.util.Log.d(tag, msg);
        write("D", tag, msg, null);
    }

    public static void i(String tag, String msg) {
        android.util.Log.i(tag, msg);
        write("I", tag, msg, null);
    }

    public static void w(String tag, String msg) {
        android.util.Log.w(tag, msg);
        write("W", tag, msg, null);
    }

    public static void e(String tag, String msg) {
        android.util.Log.e(tag, msg);
        write("E", tag, msg, null);
    }

    public static void e(String tag, String msg, Throwable tr) {
        android.util.Log.e(tag, msg, tr);
        write("E", tag, msg, tr);
    }

    /**
     * The log file, or null when the app context is not set yet or nothing has been logged.
     */
    public static File getLogfile() {
        File file = getLogfileLocation();
        return (file != null && file.exists()) ? file : null;
    }

    /**
     * Copies the log file into the app's external files directory and returns the copy, or null
     * when there is no log file, no external directory, or the copy fails.
     */
    public static File exportLogfile() {
        File logFile = getLogfile();
        String dirPath = logFile == null ? null : Common.getExternalFilesDirPath(HTApplication.getAppContext());
        if (dirPath == null)
            return null;
        File dir = new File(dirPath);
        dir.mkdirs();
        File exported = new File(dir, LOG_FILE_NAME);
        synchronized (Log.class) {
            return Util.copyFile(logFile, exported) ? exported : null;
        }
    }

    private static File getLogfileLocation() {
        Context context = HTApplication.getAppContext();
        return context == null ? null : new File(context.getFilesDir(), LOG_FILE_NAME);
    }

    private static synchronized void write(String level, String tag, String msg, Throwable tr) {
        File file = getLogfileLocation();
        if (file == null)
            return;
        if (file.length() > MAX_LOG_SIZE)
            file.delete();
        try {
            PrintWriter out = new PrintWriter(new FileWriter(file, true));
            try {
                out.println(TIME_FORMAT.format(new Date()) + " " + level + "/" + tag + ": " + msg);
                if (tr != null)
                    tr.printStackTrace(out);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            android.util.Log.w("Log", "Cannot write log file: " + e);
        }
    }
}
