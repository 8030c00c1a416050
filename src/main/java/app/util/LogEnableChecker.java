/*
 * Checks a log.enable marker file in the app cache directory whose text is a millisecond
 * timestamp. A missing or empty file changes nothing. A timestamp more than one day old, or one
 * that cannot be parsed, deletes the file and recomputes the Logger flags. It reads
 * ContextHolder.appContext, so setContexts must have run first.
 */
package app.util;

import android.content.Context;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringWriter;

public final class LogEnableChecker implements Runnable {

    public final Context context;

    public LogEnableChecker(Context context) {
        this.context = context;
    }

    @Override
    public void run() {

        final File enableFile = new File(ContextHolder.appContext.getCacheDir(), "log.enable");

        String expireAtStr = null;

        if (enableFile.exists()) {
            StringWriter writer = new StringWriter();
            BufferedReader reader = null;
            BufferedWriter bWriter = null;
            InputStreamReader iReader = null;
            try {
                iReader = new InputStreamReader(new FileInputStream(enableFile));
                reader = new BufferedReader(iReader);
                bWriter = new BufferedWriter(writer);
                // The file is copied whole into a string through this buffer, so a trailing
                // newline stays in the text.
                char[] cbuf = new char[8192];
                int len;
                while ((len = reader.read(cbuf, 0, cbuf.length)) != -1) {
                    bWriter.write(cbuf, 0, len);
                }
                bWriter.flush();
                expireAtStr = writer.toString();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    if (bWriter != null) {
                        bWriter.close();
                    }
                    if (reader != null) {
                        reader.close();
                    }
                    if (iReader != null) {
                        iReader.close();
                    }
                    writer.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        if (TextUtils.isEmpty(expireAtStr)) {
            return;
        }

        long expireAt;
        try {
            // A value that is not a plain number, including one with a trailing newline, becomes
            // -1, which the age test below treats as expired.
            expireAt = Long.parseLong(expireAtStr);
        } catch (Throwable e) {
            expireAt = -1;
        }
        // The limit is 86,400,000 ms; for example, a stored 1000 with the clock at 90,000,000
        // gives 89,999,000, so the file is deleted.
        if (System.currentTimeMillis() - expireAt > 1 * 60 * 60 * 24 * 1000) {
             enableFile.delete();
             Logger.sdkLogEnabled.set("".equalsIgnoreCase(ConfigLoader.getConfigValue(ContextHolder.appContext, "")));
             // The overall flag is the OR of the SDK and channel flags, so either one alone keeps
             // logging on.
             Logger.logEnabled.set(Logger.sdkLogEnabled.get() || Logger.channelLogEnabled.get());
        }

    }
}
