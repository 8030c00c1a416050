package app.stat.adv;

import android.content.Context;

import com.qihoo.sdk.report.common.c_2;
import com.qihoo.sdk.report.common.e;

public final class AdvOnlineService implements AdvService {
    public AdvListener callback;
    public long lastCallTime = 0L;

    public AdvOnlineService() {
    }

    @Override
    public void register(Context context, AdvListener advCallback) {
        // Fires once at registration and then on each connected network event. Those event calls
        // skip the 30 s throttle in resume().
        this.callback = advCallback;
        ((AdvCallback) advCallback).onAdvCallback();
        c_2.a(context, new AdvCallbackListener(this, advCallback));
    }

    @Override
    public void resume() {
        if (this.callback == null) {
            e.a("AdvServiceOnlineImpl", "call back is null");
        } else {
            long time = System.currentTimeMillis();
            // Uses the same 30 000 ms throttle as AdvActiveService, but with no resumed check.
            if (time - this.lastCallTime < 30000L) {
                e.a("AdvServiceOnlineImpl", "调用间隔小时30秒");
            } else {
                this.lastCallTime = time;
                ((AdvCallback) this.callback).onAdvCallback();
            }
        }
    }
}
