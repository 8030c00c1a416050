package app.report.runtime;

import android.content.Context;
import android.text.TextUtils;

import com.qihoo.sdk.report.ReportTask;
import com.qihoo.sdk.report.common.k;
import com.qihoo.sdk.report.common.r;
import com.qihoo.sdk.report.common.v;
import com.qihoo.sdk.report.common.x;

/**
 * <p>检查上次onPause后的Session是否需要结束</p>
 */
public final class PauseCheckTask extends ReportTask {
    public final Context context;
    public final long timestamp;

    public PauseCheckTask(Context context, long timestamp) {
        super(true);
        this.context = context;
        this.timestamp = timestamp;
    }

    @Override
    public void execute() {
        try {
            if (!com.qihoo.sdk.report.b.d_2.a()) {
                com.qihoo.sdk.report.b.d_2.a(context);
            }
            if (!com.qihoo.sdk.report.network.e.a()) {
                com.qihoo.sdk.report.network.e.a(context);
            }
            long lastPause = r.b(context, "QH_SDK_sessionID", "session_last_onpause_time");
            com.qihoo.sdk.report.common.e.a("CommonUtil", "lastOnPauseTime的值：---> " + String.valueOf(lastPause));
            // 表示上次没有记录到onPause时间，不做处理
            if (lastPause <= 0) {
                return;
            }
            // 判断上个进程的onPause到现在为止是否超过会话间隔，超过则结束上个Session，没超过则不结束。
            if (System.currentTimeMillis() - lastPause > k.g(context)) {
                x sessionData = v.b(context);
                if (sessionData != null && !TextUtils.isEmpty(sessionData.b)) {
                    sessionData.a(context, timestamp);
                    //置0，表示已经处理过了。
                    r.a(context, "QH_SDK_sessionID", "session_last_onpause_time", 0L);
                    // 保存Session数据
                    if (k.m(context).a(12)) {
                        com.qihoo.sdk.report.common.e.a("Session", sessionData.a(false).toString());
                        com.qihoo.sdk.report.b.d_2.a(context, sessionData.a(false));
                        if (com.qihoo.sdk.report.common.e.e(context)) {
                            com.qihoo.sdk.report.common.e.a(context, true);
                        } else {
                            com.qihoo.sdk.report.common.e.a(context, false);
                            com.qihoo.sdk.report.common.e.a("Session", sessionData.toString());
                        }
                    }
                    r.a(context, "QH_SDK_sessionID", "session_json", null);
                }
            }
        } catch (Throwable e) {
            com.qihoo.sdk.report.common.e.b("Session", "checkLastOnPauseSession");
        }
    }
}
