package app.report.runtime;

import android.content.Context;

import com.qihoo.sdk.report.ReportTask;
import com.qihoo.sdk.report.common.c_2;

import java.util.Collection;

/**
 * <p>将网络与屏幕状态变化分发给已注册的监听器</p>
 */
public final class ConnectionEventTask extends ReportTask {
    public final Context context;
    public final String action;

    public ConnectionEventTask(Context context, String action) {
        super(false);
        this.context = context;
        this.action = action;
    }

    @Override
    public void execute() {
        try {
            int type = com.qihoo.sdk.report.common.e.b(context);
            boolean isAvailable = com.qihoo.sdk.report.common.e.e(context);
            for (c_2.a_2 l : (Collection<c_2.a_2>) c_2.e_3) {
                if (action.equals("android.net.conn.CONNECTIVITY_CHANGE")) {
                    l.a(isAvailable, type);
                } else if (action.equals("android.intent.action.SCREEN_ON")) {
                    l.b(isAvailable, type);
                } else if (action.equals("android.intent.action.SCREEN_OFF")) {
                    l.a();
                }
            }
        } catch (Throwable e) {
            com.qihoo.sdk.report.common.e.b("BroadcastManager", "", e);
        }
    }
}
