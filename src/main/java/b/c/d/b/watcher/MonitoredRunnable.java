package b.c.d.b.watcher;

public final class MonitoredRunnable implements Runnable {
    public final Runnable task;
    public final com.qihoo.sdk.report.c.TaskMonitor monitor;

    public MonitoredRunnable(Runnable task, com.qihoo.sdk.report.c.TaskMonitor monitor) {
        this.task = task;
        this.monitor = monitor;
    }

    @Override
    public final void run() {
        // onStarted runs before the task. onRunnableEnded runs in finally, so it runs even when the
        // task throws.
        monitor.onStarted(task);
        try {
            task.run();
        } finally {
            monitor.onRunnableEnded(task);
        }
    }
}
