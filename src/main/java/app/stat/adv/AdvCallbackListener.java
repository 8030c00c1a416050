package app.stat.adv;

import com.qihoo.sdk.report.common.c_2;

/**
 * Fires the callback on either network event that reports connected. The other method does
 * nothing, and the service argument is not kept.
 */
public final class AdvCallbackListener implements c_2.a_2 {
    public final AdvListener callback;

    public AdvCallbackListener(AdvOnlineService service, AdvListener advCallback) {
        this.callback = advCallback;
    }

    @Override
    public void a(boolean connected, int networkType) {
        if (connected) {
            ((AdvCallback) this.callback).onAdvCallback();
        }
    }

    @Override
    public void a() {

    }

    @Override
    public void b(boolean connected, int networkType) {
        if (connected) {
            ((AdvCallback) this.callback).onAdvCallback();
        }
    }
}
