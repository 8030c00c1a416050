/*
 * Runs one TaskMonitor tick for the monitor of the receiver's owner. Any throwable is caught and
 * logged, so a failed tick never reaches the executor thread.
 */
package b.c.d.b.watcher;

import com.qihoo.sdk.report.common.CommonUtil;

public final class ReceiverRunnable implements Runnable {
    public final MonitorReceiver receiver;

    public ReceiverRunnable(MonitorReceiver receiver) {
        this.receiver = receiver;
    }

    @Override
    public final void run() {
        try {
            com.qihoo.sdk.report.c.TaskMonitor.tick(receiver.owner.monitor);
        } catch (Throwable e) {
            CommonUtil.logErrorWithThrowable("TargetWatchersMonitor", "onReceive", e);
        }
    }
}
