package b.c.d.b.watcher;

import java.util.concurrent.Callable;

public final class MonitoredCallable implements Callable {
    public final Callable task;
    public final com.qihoo.sdk.report.c.TaskMonitor monitor;

    public MonitoredCallable(Callable task, com.qihoo.sdk.report.c.TaskMonitor monitor) {
        this.task = task;
        this.monitor = monitor;
    }

    @Override
    public final Object call() throws Exception {
        // onDequeued and onStarted run before the task. onEnded runs in finally, so it runs even
        // when call throws.
        monitor.onDequeued(task);
        monitor.onStarted(task);
        try {
            return task.call();
        } finally {
            monitor.onEnded(task);
        }
    }
}
