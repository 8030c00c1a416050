/*
 * Receives platform broadcasts for connectivity and screen changes, plus SDK-defined broadcasts
 * that change configuration. The three platform actions are logged and passed unchanged to
 * BroadcastManager.dispatchAction. The manual and safe mode actions write a boolean "enable"
 * extra, defaulting to false, to QHConfig. The tag actions hand their extras to CommonUtil to run
 * as tasks. Any error, including an intent with no action, is caught and logged, so the receiver
 * never throws.
 */
package app.report.runtime;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.qihoo.sdk.report.QHConfig;
import com.qihoo.sdk.report.common.BroadcastManager;
import com.qihoo.sdk.report.common.CommonUtil;

/**
 * <p> 接收系统广播及SDK配置广播</p>
 */
public final class ActionBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            String action = intent.getAction();
            CommonUtil.logDebug("BroadcastManager", action);
            if (action.equals("android.net.conn.CONNECTIVITY_CHANGE")) {
                CommonUtil.logDebug("BroadcastManager", "网络状态已经改变");
                BroadcastManager.dispatchAction(context, action);
            } else if (action.equals("android.intent.action.SCREEN_ON")) {
                CommonUtil.logDebug("BroadcastManager", "屏幕已解锁");
                BroadcastManager.dispatchAction(context, action);
            } else if (action.equals("android.intent.action.SCREEN_OFF")) {
                CommonUtil.logDebug("BroadcastManager", "已锁屏");
                BroadcastManager.dispatchAction(context, action);
            } else if (action.equals(BroadcastManager.ACTION_MANUAL_MODE)) {
                QHConfig.setDefaultManualModel(context, intent.getBooleanExtra("enable", false));
            } else if (action.equals(BroadcastManager.ACTION_SAFE_MODE)) {
                QHConfig.setDefaultSafeModel(context, intent.getBooleanExtra("enable", false));
            } else if (action.equals(BroadcastManager.ACTION_SET_TAG)) {
                String hTag = intent.getStringExtra("value");
                // The tag may be null when the "value" extra is absent; it is passed on as is.
                CommonUtil.submitEventTask(context.getApplicationContext(), hTag);
            } else if (action.equals(BroadcastManager.ACTION_SET_EXT_TAGS)) {
                int hkey = intent.getIntExtra("key", 0);
                String hvalue = intent.getStringExtra("value");
                // A missing "key" extra becomes 0; note that the value goes before the key in this
                // call.
                CommonUtil.submitIntTask(context.getApplicationContext(), hvalue, hkey);
            }
        } catch (Throwable e) {
            CommonUtil.logErrorWithThrowable("BroadcastManager", "onReceive", e);
        }
    }
}
