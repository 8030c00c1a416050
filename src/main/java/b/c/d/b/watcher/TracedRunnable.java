package b.c.d.b.watcher;

public final class TracedRunnable implements Runnable {
    public final Runnable task;
    public final com.qihoo.sdk.report.c.TaskMonitor monitor;

    public TracedRunnable(Runnable task, com.qihoo.sdk.report.c.TaskMonitor monitor) {
        this.task = task;
        this.monitor = monitor;
    }

    @Override
    public final void run() {
        // Same order as MonitoredCallable: onDequeued and onStarted before the task, and onEnded in
        // finally, even on a throw.
        monitor.onDequeued(task);
        monitor.onStarted(task);
        try {
            task.run();
        } finally {
            monitor.onEnded(task);
        }
    }
}
