/*
 * Named background thread that loads one SharedPrefsImpl's contents from its backing file.
 */
package app.report.runtime;

import com.qihoo.sdk.report.common.SharedPrefsImpl;

public final class SpLoadThread extends Thread {
    public final SharedPrefsImpl prefs;

    public SpLoadThread(SharedPrefsImpl prefs, String threadName) {
        super(threadName);
        this.prefs = prefs;
    }

    @Override
    public void run() {
        SharedPrefsImpl.loadFromFile(prefs);
    }
}
