package app.stat.adv;

import com.qihoo.sdk.report.common.BroadcastManager;

/**
 * Fires the callback on either network event that reports connected. The other method does
 * nothing, and the service argument is not kept.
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
    public void onScreenOn() {

    }

    @Override
    public void onStateChanged(boolean connected, int networkType) {
        if (connected) {
            ((AdvCallback) this.callback).onAdvCallback();
        }
    }
}
