/*
 * Fires the callback from resume() at most once per 30 seconds, and only while resumed is true and
 * a callback is set. register() stores the callback and installs AdvLifecycleCallbacks on the
 * application, handing it this service and the callback.
 */
package app.stat.adv;

import android.app.Application;
import android.content.Context;

import com.qihoo.sdk.report.common.CommonUtil;

public final class AdvActiveService implements AdvService {
    public volatile boolean resumed;
    public AdvListener callback;
    public long lastCallTime;

    public AdvActiveService() {
        this.resumed = false;
        this.lastCallTime = 0L;
    }

    @Override
    public void register(Context context, AdvListener advCallback) {
        this.callback = advCallback;
        ((Application) context.getApplicationContext()).registerActivityLifecycleCallbacks(new AdvLifecycleCallbacks(this, advCallback));

    }

    @Override
    public void resume() {
        if (!this.resumed) {
            CommonUtil.logDebug("AdvServiceActiveImpl", "current statue is not resume");
        } else if (this.callback == null) {
            CommonUtil.logDebug("AdvServiceActiveImpl", "call back is null");
        } else {
            long time = System.currentTimeMillis();
            // lastCallTime starts at 0, so the first call passes. With a last call at 10,000 ms, a
            // call at 35,000 is skipped (gap 25,000), while one at 40,000 runs and becomes the new
            // lastCallTime.
            if (time - this.lastCallTime < 30000L) {
                CommonUtil.logDebug("AdvServiceActiveImpl", "调用间隔小时30秒");
            } else {
                this.lastCallTime = time;
                ((AdvCallback) this.callback).onAdvCallback();
            }
        }
    }
}
