package app.report.runtime;

import com.qihoo.sdk.report.common.s;

public final class SpApplyThread extends Thread {
    public final s.a_2 task;

    public SpApplyThread(s.a_2 t) {
        this.task = t;
    }

    @Override
    public void run() {
        // getSp() returns the enclosing s instance of the editor
        s.a_2.a(task, s.b(task.getSp()));
    }
}
