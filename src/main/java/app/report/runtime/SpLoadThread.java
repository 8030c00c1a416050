package app.report.runtime;

import com.qihoo.sdk.report.common.s;

public final class SpLoadThread extends Thread {
    public final s task;

    public SpLoadThread(s t, String fName) {
        super(fName);
        this.task = t;
    }

    @Override
    public void run() {
        s.a(task);
    }
}
