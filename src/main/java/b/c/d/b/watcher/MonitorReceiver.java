/*
 * Broadcast receiver that submits each received intent to its owner monitor's executor as a
 * ReceiverRunnable, so the monitor tick runs on the executor.
 */
package b.c.d.b.watcher;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class MonitorReceiver extends BroadcastReceiver {
    public final com.qihoo.sdk.report.c.TaskMonitor.MinuteTick owner;

    public MonitorReceiver(com.qihoo.sdk.report.c.TaskMonitor.MinuteTick owner) {
        this.owner = owner;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        owner.monitor.executor.submit(new ReceiverRunnable(this));
    }
}
