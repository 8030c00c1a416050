package app.report.runtime;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.qihoo.sdk.report.QHConfig;
import com.qihoo.sdk.report.common.c_2;

/**
 * <p> 接收系统广播及SDK配置广播</p>
 */
public final class ActionBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            String action = intent.getAction();
            com.qihoo.sdk.report.common.e.a("BroadcastManager", action);
            if (action.equals("android.net.conn.CONNECTIVITY_CHANGE")) {
                com.qihoo.sdk.report.common.e.a("BroadcastManager", "网络状态已经改变");
                c_2.a(context, action);
            } else if (action.equals("android.intent.action.SCREEN_ON")) {
                com.qihoo.sdk.report.common.e.a("BroadcastManager", "屏幕已解锁");
                c_2.a(context, action);
            } else if (action.equals("android.intent.action.SCREEN_OFF")) {
                com.qihoo.sdk.report.common.e.a("BroadcastManager", "已锁屏");
                c_2.a(context, action);
            } else if (action.equals(c_2.b)) {
                QHConfig.setDefaultManualModel(context, intent.getBooleanExtra("enable", false));
            } else if (action.equals(c_2.a)) {
                QHConfig.setDefaultSafeModel(context, intent.getBooleanExtra("enable", false));
            } else if (action.equals(c_2.c)) {
                String hTag = intent.getStringExtra("value");
                com.qihoo.sdk.report.common.e.c(context.getApplicationContext(), hTag);
            } else if (action.equals(c_2.d)) {
                int hkey = intent.getIntExtra("key", 0);
                String hvalue = intent.getStringExtra("value");
                com.qihoo.sdk.report.common.e.a(context.getApplicationContext(), hvalue, hkey);
            }
        } catch (Throwable e) {
            com.qihoo.sdk.report.common.e.b("BroadcastManager", "onReceive", e);
        }
    }
}
