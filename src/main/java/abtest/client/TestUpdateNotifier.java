/*
 * Implements ABTestListener by broadcasting a package-scoped TEST_UPDATED intent that carries the
 * appKey, which ABTestUpdateReceiver maps back to the listener registered for that appKey.
 */
package abtest.client;

import android.content.Context;
import android.content.Intent;

import com.qihoo.sdk.report.abtest.ABTestListener;

/**
 * This class is to notify the client that the test has been updated.
 *
 */
public final class TestUpdateNotifier implements ABTestListener {

    public final String appKey;

    public final Context context;

    public TestUpdateNotifier(Context context, String appKey) {
        // Keeps the application context, so a shorter-lived context passed in is not retained.
        this.context = context.getApplicationContext();
        this.appKey = appKey;
    }

    @Override
    public final void onTestsUpdated() {
        Intent intent = new Intent(UpdateNotifier.buildAction(context, ".TEST_UPDATED"));
        intent.putExtra("appKey", appKey);

        // The permission string is used only in the debug log below, not in the send.
        String permission = context.getPackageName() + ".QDAS_MESSAGE";
        com.qihoo.sdk.report.abtest.ABTestLog.debug("sending intent:" + intent.toString() + ",perm:" + permission);
        com.qihoo.sdk.report.common.CommonUtil.sendBroadcastIntent(context, intent);
    }

}
