package b.c.d.b.watcher;

import java.util.concurrent.Callable;

public final class MonitoredCallable implements Callable {
    public final Callable task;
    public final com.qihoo.sdk.report.c.f monitor;

    public MonitoredCallable(Callable task, com.qihoo.sdk.report.c.f monitor) {
        this.task = task;
        this.monitor = monitor;
    }

    @Override
    public final Object call() throws Exception {
        // a and b run before the task. d runs in finally, so it runs even when call throws.
        monitor.a(task);
        monitor.b(task);
        try {
            return task.call();
        } finally {
            monitor.d(task);
        }
    }
}
