package b.c.d.b.watcher;

public final class TracedRunnable implements Runnable {
    public final Runnable task;
    public final com.qihoo.sdk.report.c.f monitor;

    public TracedRunnable(Runnable task, com.qihoo.sdk.report.c.f monitor) {
        this.task = task;
        this.monitor = monitor;
    }

    @Override
    public final void run() {
        // Same order as MonitoredCallable: a and b before the task, and d in finally, even on a
        // throw.
        monitor.a(task);
        monitor.b(task);
        try {
            task.run();
        } finally {
            monitor.d(task);
        }
    }
}
