/*
 * Manual-mode AdvService that only stores the context and listener on register and, on resume,
 * runs the listener's AdvCallback directly, or logs when register has not been called yet.
 */
package com.qihoo.sdk.report.upload;

import android.content.Context;

import app.stat.adv.AdvCallback;
import app.stat.adv.AdvListener;
import app.stat.adv.AdvService;

import com.qihoo.sdk.report.common.CommonUtil;

public final class AdvServiceManualImpl implements AdvService {
    public Context context;
    public AdvListener callback;

    @Override
    public final void register(Context context, AdvListener callback) {
        this.context = context;
        this.callback = callback;
    }

    @Override
    public final void resume() {
        AdvListener listener = this.callback;
        if (listener == null) {
            CommonUtil.logDebug("AdvServiceManualImpl", "call back is null");
            return;
        }
        ((AdvCallback) listener).onAdvCallback();
    }
}
