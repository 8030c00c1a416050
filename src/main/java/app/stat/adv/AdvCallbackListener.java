package app.stat.adv;

import com.qihoo.sdk.report.common.BroadcastManager;

/**
 * Fires the callback on a connectivity change or a screen-on that reports connected. Screen-off
 * does nothing, and the service argument is not kept.
 */
public final class AdvCallbackListener implements BroadcastManager.StateListener {
    public final AdvListener callback;

    public AdvCallbackListener(AdvOnlineService service, AdvListener advCallback) {
        this.callback = advCallback;
    }

    @Override
    public void onConnectivityChanged(boolean connected, int networkType) {
        if (connected) {
            ((AdvCallback) this.callback).onAdvCallback();
        }
    }

    @Override
    public void onScreenOff() {

    }

    @Override
    public void onScreenOn(boolean connected, int networkType) {
        if (connected) {
            ((AdvCallback) this.callback).onAdvCallback();
        }
    }
}
