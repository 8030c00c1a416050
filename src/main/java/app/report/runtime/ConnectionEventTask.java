/*
 * Queued task that tells each registered BroadcastManager.StateListener about a connectivity or
 * screen change. It reads the connection type and availability once, then calls the listener
 * method that matches the action. SCREEN_OFF passes no network state, and any other action calls
 * nothing.
 */
package app.report.runtime;

import android.content.Context;

import com.qihoo.sdk.report.ReportTask;
import com.qihoo.sdk.report.common.BroadcastManager;
import com.qihoo.sdk.report.common.CommonUtil;

/**
 * <p>将网络与屏幕状态变化分发给已注册的监听器</p>
 */
public final class ConnectionEventTask extends ReportTask {
    public final Context context;
    public final String action;

    public ConnectionEventTask(Context context, String action) {
        super(false);
        this.context = context;
        this.action = action;
    }

    @Override
    public void execute() {
        try {
            // Read once before the loop so every listener sees the same snapshot.
            int type = CommonUtil.getConnectionType(context);
            boolean isAvailable = CommonUtil.isNetworkAvailable(context);
            for (BroadcastManager.StateListener l : BroadcastManager.listeners) {
                if (action.equals("android.net.conn.CONNECTIVITY_CHANGE")) {
                    l.onConnectivityChanged(isAvailable, type);
                } else if (action.equals("android.intent.action.SCREEN_ON")) {
                    l.onScreenOn(isAvailable, type);
                } else if (action.equals("android.intent.action.SCREEN_OFF")) {
                    l.onScreenOff();
                }
            }
        } catch (Throwable e) {
            // A listener that throws stops the loop, so later listeners miss this event.
            CommonUtil.logErrorWithThrowable("BroadcastManager", "", e);
        }
    }
}
