package app.util;

import android.content.Context;
import android.os.Process;
import android.util.Log;

import app.threadpool.PriorityThreadFactory;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The app's switchable log. Logging is on while the SDK log (config, or a fresh cacheDir/log.enable
 * file) or the channel log is on; plugins get the host's flags through configure. With file
 * logging on, each line is also appended to cacheDir/log.txt on a background thread.
 */
public class Logger {
    public static final AtomicBoolean sdkLogEnabled = new AtomicBoolean(false);
    public static final AtomicBoolean channelLogEnabled = new AtomicBoolean(false);
    public static final AtomicBoolean logEnabled = new AtomicBoolean(false);
    public static final AtomicBoolean debugEnabled = new AtomicBoolean(false);
    public static final AtomicBoolean writeFileEnabled = new AtomicBoolean(false);

    /**
     * A single thread does the file writes, so lines reach log.txt in the order println queued
     * them; it also runs LogEnableChecker.
     */
    public static final ExecutorService executor = Executors.newSingleThreadExecutor(
            new PriorityThreadFactory("log", Process.THREAD_PRIORITY_BACKGROUND));

    static {
        // This block runs once, when Logger is first used; if ContextHolder has no context then,
        // the enable file is never checked and the flags stay false until configure.
        Context context = ContextHolder.appContext;
        if (context != null) {
            // The enable file turns the SDK log on; the checker turns it back off once it is a day old.
            sdkLogEnabled.set(new File(context.getCacheDir(), "log.enable").exists());
            // Nothing has set channelLogEnabled yet, so logEnabled starts as the enable file's
            // state.
            logEnabled.set(sdkLogEnabled.get() || channelLogEnabled.get());
            executor.execute(new LogEnableChecker(context));
        }
    }

    public static boolean isEnabled() {
        return logEnabled.get();
    }

    public static boolean isDebug() {
        return debugEnabled.get();
    }

    /**
     * Debug mode logs even when logging is off.
     */
    public static boolean canLog() {
        return logEnabled.get() || debugEnabled.get();
    }

    /** Takes the host's flags (see HostWrapperImpl METHOD_GET_REALTIME_INFO). */
    public static void configure(boolean debug, boolean canLog, boolean writeFile) {
        debugEnabled.set(debug);
        logEnabled.set(canLog);
        writeFileEnabled.set(writeFile);
    }

    public static void log(String tag, String msg) {
        println(Log.DEBUG, tag, msg, null);
    }

    public static void log(String tag, String msg, Throwable t) {
        println(Log.DEBUG, tag, msg, t);
    }

    /** Logs under the default tag; only a toFile line goes to the log file as well. */
    public static void log(boolean toFile, String msg) {
        // Both branches need canLog; only the toFile branch can also queue a file write, and then
        // only when writeFileEnabled is set.
        if (toFile) {
            log("Logger", msg);
        } else if (canLog()) {
            Log.d("Logger", msg);
        }
    }

    public static void info(String tag, String msg) {
        println(Log.INFO, tag, msg, null);
    }

    public static void warn(String tag, String msg) {
        println(Log.WARN, tag, msg, null);
    }

    public static void error(String tag, String msg) {
        println(Log.ERROR, tag, msg, null);
    }

    public static void logError(String tag, String msg, Throwable t) {
        println(Log.ERROR, tag, msg, t);
    }

    public static void assertTrue(boolean condition) {
        if (!condition) {
            // In debug a failed assertion throws; otherwise it is only logged, and only if canLog.
            if (isDebug()) {
                throw new AssertionError();
            }
            error("Logger", "assertion failed");
        }
    }

    /** Appends one line (and the stack trace) to file; LogTask runs it off the caller's thread. */
    public static void log(File file, String tag, String msg, Throwable t) {
        // Opens in append mode and closes on every call; an IO error drops the line without
        // notice.
        try (PrintWriter out = new PrintWriter(new FileWriter(file, true))) {
            // Format is epoch millis, tag and message, e.g. "1700000000000 Net: done".
            out.println(System.currentTimeMillis() + " " + tag + ": " + msg);
            if (t != null) {
                t.printStackTrace(out);
            }
        } catch (Exception ignored) {
        }
    }

    private static void println(int priority, String tag, String msg, Throwable t) {
        if (canLog()) {
            Log.println(priority, tag, t == null ? msg : msg + '\n' + Log.getStackTraceString(t));
            if (writeFileEnabled.get()) {
                // ContextHolder.appContext must be set while file logging is on, because logFile
                // reads it here on the caller's thread.
                executor.execute(new LogTask(logFile(), tag, msg, t));
            }
        }
    }

    private static File logFile() {
        return new File(ContextHolder.appContext.getCacheDir(), "log.txt");
    }
}
