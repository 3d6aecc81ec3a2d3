/*
 * Stand-in for the crash SDK, which can't be had: a small working replacement. It writes Java crash
 * logs and custom logs as plain text into the app's folder named by mCrashLogsFolderName, and sends
 * them to the upload URL. Native crashes are not caught (see stubs/breakpad.c).
 */
package com.uc.crashsdk.export;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

public class CrashApi {
    private final File logDir;
    private final String logPrefix;
    private final VersionInfo version;
    private final String uploadUrl;
    private final Map<String, String> headers = new LinkedHashMap<String, String>();
    private final Thread.UncaughtExceptionHandler previousHandler;
    private int crashCount = 0;

    private CrashApi(Context context, CustomInfo info, VersionInfo version, String uploadUrl) {
        this.logDir = new File(context.getFilesDir(), info.mCrashLogsFolderName);
        this.logPrefix = info.mCrashLogPrefix;
        this.version = version;
        this.uploadUrl = uploadUrl;
        this.previousHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable e) {
                StringWriter trace = new StringWriter();
                e.printStackTrace(new PrintWriter(trace));
                try {
                    writeLog("java", "thread: " + thread.getName() + "\n" + trace, true);
                    synchronized (CrashApi.this) {
                        crashCount++;
                    }
                } catch (IOException ignored) {
                    // the crash still reaches the previous handler
                }
                if (previousHandler != null) {
                    previousHandler.uncaughtException(thread, e);
                }
            }
        });
    }

    /**
     * Installs the crash handler. crashClient, breakpad, native log and malloc settings are not used here.
     */
    public static CrashApi createInstance(Context context, CustomInfo info, VersionInfo version, Object crashClient,
            String uploadUrl, boolean enableBreakpad, boolean enableNativeLog, boolean overrideMalloc) {
        return new CrashApi(context, info, version, uploadUrl);
    }

    public synchronized void addHeaderInfo(String key, String value) {
        headers.put(key, value);
    }

    public void setForeground(boolean foreground) {
        addHeaderInfo("foreground", String.valueOf(foreground));
    }

    public void setMainProcess() {
        addHeaderInfo("main process", "true");
    }

    public void setNewInstall() {
        addHeaderInfo("new install", "true");
    }

    public void crashSoLoaded() {
        addHeaderInfo("native library", "loaded");
    }

    public void registerThreadToNativeLog(String threadName) {
        addHeaderInfo("native log thread", threadName == null ? Thread.currentThread().getName() : threadName);
    }

    /**
     * Writes a log of the given category now. No logcat is read here, whatever addLogcat says.
     */
    public void generateCustomLog(StringBuffer log, String category, boolean addHeader, boolean addLogcat,
            boolean uploadNow) {
        try {
            writeLog(category, log.toString(), addHeader);
        } catch (IOException e) {
            return;
        }
        if (uploadNow) {
            uploadCrashLogs();
        }
    }

    /**
     * Sends each pending log; a log is deleted once the receiver accepts it, and kept otherwise.
     */
    public void uploadCrashLogs() {
        File[] logs = logDir.listFiles();
        if (logs == null) {
            return;
        }
        for (File log : logs) {
            try {
                if (post(Files.readAllBytes(log.toPath()))) {
                    log.delete();
                }
            } catch (IOException e) {
                // kept for the next upload
            }
        }
    }

    public synchronized void reportCrashStats() {
        try {
            post(("crash count: " + crashCount).getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            // the count stays for the next report
        }
    }

    public synchronized void resetCrashStats() {
        crashCount = 0;
    }

    public void onExit() {
        Thread.setDefaultUncaughtExceptionHandler(previousHandler);
    }

    private synchronized void writeLog(String category, String body, boolean addHeader) throws IOException {
        logDir.mkdirs();
        File log = File.createTempFile(logPrefix + "_" + category + "_", ".log", logDir);
        StringBuilder text = new StringBuilder();
        if (addHeader) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                text.append(header.getKey()).append(": ").append(header.getValue()).append('\n');
            }
        }
        text.append("version: ").append(version.mVersion).append(' ').append(version.mSubVersion)
                .append(' ').append(version.mBuildSeq).append("\n\n").append(body);
        try (OutputStream out = new FileOutputStream(log)) {
            out.write(text.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    private boolean post(byte[] body) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(uploadUrl).openConnection();
        try {
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "text/plain; charset=utf-8");
            try (OutputStream out = conn.getOutputStream()) {
                out.write(body);
            }
            return conn.getResponseCode() / 100 == 2;
        } finally {
            conn.disconnect();
        }
    }
}
