/*
 * Captures the arguments of one Logger.log call so the write can run later, on whichever thread
 * executes this task; run passes them on unchanged.
 */
package app.util;

import java.io.File;

public final class LogTask implements Runnable {
    public final File file;
    public final String tag;
    public final String message;
    public final Throwable throwable;

    public LogTask(File file, String tag, String message, Throwable throwable) {
        this.file = file;
        this.tag = tag;
        this.message = message;
        this.throwable = throwable;
    }

    @Override
    public void run() {
        Logger.log(file, tag, message, throwable);
    }
}
