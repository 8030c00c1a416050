/*
 * Dispatches package-scoped A/B test broadcasts to the listener that UpdateNotifier holds for the
 * intent's appKey extra. A TEST_UPDATED action calls that listener's onTestsUpdated, and a
 * TEST_UPDATED_COMPLETED action stores a completion flag for the appKey through IdStore. An intent
 * with no appKey, no action, or an appKey with no registered listener is ignored. Any throwable is
 * logged rather than thrown.
 */
package abtest.client;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.deviceid.IdStore;

import com.qihoo.sdk.report.abtest.ABTestListener;

public final class ABTestUpdateReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            com.qihoo.sdk.report.abtest.ABTestLog.debug("received intent:" + intent.toString());
            String appKey = intent.getStringExtra("appKey");
            ABTestListener listener;
            if (appKey == null) {
                listener = null;
            } else {
                listener = UpdateNotifier.instance.listeners.get(appKey);
            }
            if (listener != null && intent.getAction() != null) {
                com.qihoo.sdk.report.abtest.ABTestLog.debug("onReceive: action: " + intent.getAction());
                // Each action is rebuilt from the package name, so one receiver class serves both
                // the TEST_UPDATED and the TEST_UPDATED_COMPLETED registrations.
                if (intent.getAction().equals(UpdateNotifier.buildAction(context, ".TEST_UPDATED"))) {
                    listener.onTestsUpdated();
                } else if (intent.getAction().equals(
                        UpdateNotifier.buildAction(context, ".TEST_UPDATED_COMPLETED"))) {
                    // The flag is written only while it is still false, so repeated completion
                    // broadcasts skip the write.
                    if (!IdStore.getSharedBoolean(context, intent.getStringExtra("appKey"),
                            "KEY_ABTEST_UPDATE_IS_COMPLETED", false)) {
                        IdStore.putSharedValue(context, intent.getStringExtra("appKey"),
                                "KEY_ABTEST_UPDATE_IS_COMPLETED", Boolean.TRUE);
                    }
                }
            }
        } catch (Throwable t) {
            com.qihoo.sdk.report.abtest.ABTestLog.error("error ABTestListenerBroadcastReceiver onReceive", t);
        }
    }
}
