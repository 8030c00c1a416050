/*
 * Hands BroadcastManager connectivity and screen-on events to SurvivalManager, using the context
 * given at construction. This lets a survival upload be tried whenever the network changes or the
 * screen comes on.
 */
package app.report.service;

import android.content.Context;

import com.qihoo.sdk.report.common.BroadcastManager;
import com.qihoo.sdk.report.network.SurvivalManager;

/*
 * 网络状态监听器
 */
public final class NetworkStateListener implements BroadcastManager.StateListener {

    public final Context context;

    public NetworkStateListener(Context context) {
        this.context = context;
    }

    @Override
    public final void onConnectivityChanged(boolean connected, int networkType) {
        // Connectivity changes and screen-on run the same check with the network type. Screen-off
        // does nothing.
        SurvivalManager.uploadIfNeeded(context, networkType);
    }

    @Override
    public final void onScreenOff() {
    }

    @Override
    public final void onScreenOn(boolean connected, int networkType) {
        SurvivalManager.uploadIfNeeded(context, networkType);
    }
}
