/*
 * Writes every line to Android's log and, once a path is set, appends it to sdk.log under that
 * path with a timestamp and a priority letter. The detailed error overload adds a module, a level
 * and a stack trace. Both settings are volatile statics, so a change on any thread is seen by the
 * next write.
 */
package cn.uc.gamesdk.sa.logs;

import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The SDK's log: each line goes to Android's log and is appended to a file in the log path.
 * Debug lines are written only in dev mode.
 */
public class SdkLog {
    public static final String LOG_FILE_NAME = "sdk.log";

    private static volatile boolean devMode = false;
    /**
     * Null until setLogPath is called; while null, lines reach only Android's log.
     */
    private static volatile String logPath = null;

    public static void setDevMode(boolean devMode) {
        SdkLog.devMode = devMode;
    }

    public static void setLogPath(String logPath) {
        SdkLog.logPath = logPath;
    }

    public static void debug(String tag, String method, String msg) {
        if (devMode) {
            write(Log.DEBUG, tag, method, msg);
        }
    }

    public static void info(String tag, String method, String msg) {
        write(Log.INFO, tag, method, msg);
    }

    public static void error(String tag, String method, String msg) {
        write(Log.ERROR, tag, method, msg);
    }

    public static void error(String tag, String method, String msg, String module, Throwable e, int level) {
        StringWriter trace = new StringWriter();
        if (e != null) {
            e.printStackTrace(new PrintWriter(trace));
        }
        // For example, error(tag, m, "failed", "SDK", e, 2) logs "[SDK][2] failed" followed by the
        // stack trace; a null e leaves the trace empty.
        write(Log.ERROR, tag, method, "[" + module + "][" + level + "] " + msg + "\n" + trace);
    }

    /**
     * Synchronized so appends from different threads don't interleave in the file.
     */
    private static synchronized void write(int priority, String tag, String method, String msg) {
        String line = method + ": " + msg;
        Log.println(priority, tag, line);
        // Read once, so a concurrent setLogPath can't change the path partway through this write.
        String path = logPath;
        if (path == null) {
            return;
        }
        File dir = new File(path);
        dir.mkdirs();
        try (FileWriter out = new FileWriter(new File(dir, LOG_FILE_NAME), true)) {
            String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
            // Log.INFO is 4 and Log.VERBOSE is 2, so the index is 2 and the letter is 'I'.
            out.write(time + " " + "VDIWEA".charAt(priority - Log.VERBOSE) + "/" + tag + " " + line + "\n");
        } catch (IOException e) {
            // A failed file write becomes a warning in Android's log and is not thrown.
            Log.w(tag, "cannot write the log file: " + e);
        }
    }
}
