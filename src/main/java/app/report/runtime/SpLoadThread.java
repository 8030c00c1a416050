package app.report.runtime;

import com.qihoo.sdk.report.common.SharedPrefsImpl;

public final class SpLoadThread extends Thread {
    public final SharedPrefsImpl task;

    public SpLoadThread(SharedPrefsImpl t, String fName) {
        super(fName);
        this.task = t;
    }

    @Override
    public void run() {
        SharedPrefsImpl.loadFromFile(task);
    }
}
