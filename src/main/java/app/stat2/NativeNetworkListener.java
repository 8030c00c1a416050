package app.stat2;

import android.content.Context;

import com.qihoo.sdk.report.NativeModule;
import com.qihoo.sdk.report.common.BroadcastManager;

/**
 * Native 状态监听：网络或屏幕状态变化时调度 Native 任务。
 */
public final class NativeNetworkListener implements BroadcastManager.StateListener {

    public final Context context;

    public NativeNetworkListener(Context context) {
        this.context = context;
    }

    /**
     * onConnectivityChanged and onScreenOn only reschedule the native task and ignore their
     * arguments, so losing the network reschedules too.
     */
    @Override
    public void onConnectivityChanged(boolean networkIsAvailable, int networkClass) {
        NativeModule.scheduleNativeTask(context);
    }

    @Override
    public void onScreenOn(boolean hasConnectivity, int networkType) {
        NativeModule.scheduleNativeTask(context);
    }

    /**
     * Screen-off schedules nothing here.
     */
    @Override
    public void onScreenOff() {}
}
