package abtest.client;

import app.deviceid.IdStore;
import com.qihoo.sdk.report.abtest.ABTestListener;
import com.qihoo.sdk.report.ReportTask;

/**
 * Notifies the held listener that tests were updated, then either broadcasts completion or records
 * it in shared storage, depending on the holder's flags.
 */
public final class AbTestUpdateTask extends ReportTask {

    public final AbTestUpdateListener holder;

    public AbTestUpdateTask(AbTestUpdateListener holder) {
        super(false);
        this.holder = holder;
    }

    @Override
    public final void execute() {

        // Does nothing without a user listener or once it has been collected.
        ABTestListener userListener = holder.listenerRef == null ? null : holder.listenerRef.get();
        if (userListener == null) {
            return;
        }
        // The listener is notified first. The steps below run only when notifyOnly is false and
        // the context is still alive.
        userListener.onTestsUpdated();
        if (holder.notifyOnly) {
            return;
        }

        if (holder.contextRef.get() == null) {
            return;
        }

        // Broadcasting happens on every run. The stored flag is written only when it is not
        // already true, so repeat runs write nothing.
        if (holder.broadcastCompleted) {
            UpdateNotifier.sendUpdateCompleted(holder.contextRef.get(), holder.appKey);
        } else if (!IdStore.getSharedBoolean(holder.contextRef.get(), holder.appKey, "KEY_ABTEST_UPDATE_IS_COMPLETED", false)) {
            IdStore.putSharedValue(holder.contextRef.get(), holder.appKey, "KEY_ABTEST_UPDATE_IS_COMPLETED", Boolean.TRUE);
        }

    }


}
