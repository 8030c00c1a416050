package app.report.runtime;

import com.qihoo.sdk.report.common.SharedPrefsImpl;

public final class SpApplyThread extends Thread {
    public final SharedPrefsImpl.SpEditor task;

    public SpApplyThread(SharedPrefsImpl.SpEditor t) {
        this.task = t;
    }

    @Override
    public void run() {
        SharedPrefsImpl.SpEditor.applyChanges(task, SharedPrefsImpl.getDataMap(task.getSp()));
    }
}
