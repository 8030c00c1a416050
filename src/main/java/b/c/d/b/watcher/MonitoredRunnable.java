package b.c.d.b.watcher;

public final class MonitoredRunnable implements Runnable {
    public final Runnable task;
    public final com.qihoo.sdk.report.c.f monitor;

    public MonitoredRunnable(Runnable task, com.qihoo.sdk.report.c.f monitor) {
        this.task = task;
        this.monitor = monitor;
    }

    @Override
    public final void run() {
        // b runs before the task. c runs in finally, so it runs even when the task throws.
        monitor.b(task);
        try {
            task.run();
        } finally {
            monitor.c(task);
        }
    }
}
