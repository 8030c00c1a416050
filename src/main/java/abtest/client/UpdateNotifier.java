/*
 * Keeps a process-wide registry of ABTestListener objects keyed by appKey, together with the two
 * broadcast receivers that deliver the A/B test intents to them. Action names are the package name
 * plus a suffix, and both receivers register with the message permission. sendUpdateCompleted
 * broadcasts the completion intent. That intent is handled only after registerCompletedReceiver
 * has run, and only while a listener is registered for its appKey.
 */
package abtest.client;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.qihoo.sdk.report.abtest.ABTestListener;

import java.util.HashMap;
import java.util.Map;

/**
 * ab 测试更新广播与监听管理类
 */
public final class UpdateNotifier {
    /**
     * Shared singleton, and ABTestUpdateReceiver reads its listeners map directly.
     */
    public static final UpdateNotifier instance = new UpdateNotifier();

    /**
     * Written only inside the synchronized registerListener.
     */
    public Map<String, ABTestListener> listeners = new HashMap<String, ABTestListener>();

    public BroadcastReceiver receiver;

    public BroadcastReceiver completedReceiver;

    public UpdateNotifier() {
    }

    /**
     * For example, package "example.app" with ".TEST_UPDATED" gives "example.app.TEST_UPDATED".
     */
    public static String buildAction(Context context, String actionSuffix) {
        return context.getPackageName() + actionSuffix;
    }

    public static void sendUpdateCompleted(Context context, String appKey) {
        com.qihoo.sdk.report.abtest.ABTestLog.debug("sendTestUpdateCompleted");
        Intent intent = new Intent(buildAction(context, ".TEST_UPDATED_COMPLETED"));
        intent.putExtra("appKey", appKey);
        com.qihoo.sdk.report.common.CommonUtil.sendBroadcastIntent(context, intent);
    }

    /**
     * One TEST_UPDATED receiver serves every appKey and is created with the first non-null
     * listener. A null listener removes that appKey and, once no appKey has a listener left,
     * unregisters the shared receiver.
     */
    public final synchronized void registerListener(String appKey,
            ABTestListener listener) {
        Context ctx = com.qihoo.sdk.report.abtest.ABTestManager.appContext;
        // Returning here leaves both the listeners map and the receiver unchanged.
        if (ctx == null) {
            com.qihoo.sdk.report.abtest.ABTestLog.error("context is null.", new Throwable());
            return;
        }

        if (listener == null) {
            listeners.remove(appKey);
            // The receiver stays registered while any other appKey still has a listener.
            if (receiver != null && listeners.isEmpty()) {
                ctx.unregisterReceiver(receiver);
                receiver = null;
            }
            return;
        }

        if (receiver == null) {
            BroadcastReceiver receiver_ = new ABTestUpdateReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction(buildAction(ctx, ".TEST_UPDATED"));
            // The field is set before registering, and the listener is put after, so the map entry
            // exists by the time this method returns.
            receiver = receiver_;
            ctx.registerReceiver(receiver_, filter, com.qihoo.sdk.report.common.AppConstants.messagePermission, null);
        }

        listeners.put(appKey, listener);
    }

    public final synchronized void registerCompletedReceiver(Context ctx) {
        if (ctx == null) {
            com.qihoo.sdk.report.abtest.ABTestLog.error("context is null.", new Throwable());
            return;
        }

        // Created once, so later calls do nothing, whatever context they pass.
        if (completedReceiver == null) {
            BroadcastReceiver receiver_ = new ABTestUpdateReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction(buildAction(ctx, ".TEST_UPDATED_COMPLETED"));
            completedReceiver = receiver_;
            ctx.registerReceiver(receiver_, filter, com.qihoo.sdk.report.common.AppConstants.messagePermission, null);
        }
    }
}
