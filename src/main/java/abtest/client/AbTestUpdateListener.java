/*
 * Moves test-update notifications onto the main thread: onTestsUpdated posts an AbTestUpdateTask
 * that reads this object's flags and references. The context and the user listener are held
 * weakly, so neither is kept alive by this listener.
 */
package abtest.client;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.qihoo.sdk.report.abtest.ABTestListener;

import java.lang.ref.WeakReference;

public final class AbTestUpdateListener implements ABTestListener {

    public final boolean broadcastCompleted;
    public final boolean notifyOnly;
    public final String appKey;
    public final WeakReference<Context> contextRef;
    public final WeakReference<ABTestListener> listenerRef;
    public final Handler handler;

    public AbTestUpdateListener(Context context, String appKey, boolean broadcastCompleted, boolean notifyOnly, ABTestListener listener) {
        this.appKey = appKey;
        this.notifyOnly = notifyOnly;
        this.broadcastCompleted = broadcastCompleted;
        contextRef = new WeakReference<Context>(context);
        // A null listener stays a null reference, and the posted task then returns at once.
        this.listenerRef = listener != null ? new WeakReference<ABTestListener>(listener) : null;
        // Bound to the main looper, so posted tasks run on the UI thread whichever thread reports
        // the update.
        handler = new Handler(Looper.getMainLooper());
    }


    @Override
    public final void onTestsUpdated() {
        handler.post(new AbTestUpdateTask(this));
    }
}
