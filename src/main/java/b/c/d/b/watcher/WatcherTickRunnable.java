/*
 * Runs one TaskMonitor tick for the timer tick's monitor. Any throwable is caught and logged under
 * the TargetWatchersMonitor tag, so the running thread never sees the failure.
 */
package b.c.d.b.watcher;

import com.qihoo.sdk.report.common.CommonUtil;

public final class WatcherTickRunnable implements Runnable {
    public final com.qihoo.sdk.report.c.TaskMonitor.TimerTick watcher;

    public WatcherTickRunnable(com.qihoo.sdk.report.c.TaskMonitor.TimerTick watcher) {
        this.watcher = watcher;
    }

    @Override
    public final void run() {
        try {
            com.qihoo.sdk.report.c.TaskMonitor.tick(watcher.monitor);
        } catch (Throwable e) {
            CommonUtil.logErrorWithThrowable("TargetWatchersMonitor", "run", e);
        }
    }
}
