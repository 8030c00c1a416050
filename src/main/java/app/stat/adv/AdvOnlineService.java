/*
 * register() fires the callback once at once, then adds an AdvCallbackListener so connectivity
 * changes and screen-on also fire it. resume() applies only the 30-second throttle, with no
 * resumed check.
 */
package app.stat.adv;

import android.content.Context;

import com.qihoo.sdk.report.common.BroadcastManager;
import com.qihoo.sdk.report.common.CommonUtil;

public final class AdvOnlineService implements AdvService {
    public AdvListener callback;
    public long lastCallTime = 0L;

    public AdvOnlineService() {
    }

    @Override
    public void register(Context context, AdvListener advCallback) {
        this.callback = advCallback;
        ((AdvCallback) advCallback).onAdvCallback();
        BroadcastManager.addListener(context, new AdvCallbackListener(this, advCallback));
    }

    @Override
    public void resume() {
        if (this.callback == null) {
            CommonUtil.logDebug("AdvServiceOnlineImpl", "call back is null");
        } else {
            long time = System.currentTimeMillis();
            // Calls made through the broadcast listener do not update lastCallTime, so only
            // resume() calls throttle one another.
            if (time - this.lastCallTime < 30000L) {
                CommonUtil.logDebug("AdvServiceOnlineImpl", "调用间隔小时30秒");
            } else {
                this.lastCallTime = time;
                ((AdvCallback) this.callback).onAdvCallback();
            }
        }
    }
}
