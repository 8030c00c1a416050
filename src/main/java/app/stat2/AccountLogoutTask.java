/*
 * Reads the account id and provider saved by AccountLoginTask, reports them in a $account_logout
 * event and then clears both stored keys. When nothing is saved, it only logs a warning.
 */
package app.stat2;

import android.content.Context;
import android.text.TextUtils;

import com.qihoo.sdk.report.QHStatAgent;
import com.qihoo.sdk.report.ReportTask;
import com.qihoo.sdk.report.common.CommonUtil;
import com.qihoo.sdk.report.common.SPUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * 账号退出 Task
 *
 * 读取已保存的账号信息，上报 $account_logout 事件后清除。
 */
public final class AccountLogoutTask extends ReportTask {
    public final Context context;

    public AccountLogoutTask(Context context) {
        super(true);
        this.context = context;
    }

    @Override
    public void execute() {
        String accountId = SPUtils.getString(context, "uid", null);
        String accountProvider = SPUtils.getString(context, "uid_provider", null);

        // The task skips only when both values are empty. If just one is set, the event is still
        // sent, with the other as null or empty.
        if (TextUtils.isEmpty(accountId) && TextUtils.isEmpty(accountProvider)) {
            CommonUtil.logWarn("QHStatAgent", "accountId and accountProvider 都为空", null);
            return;
        }

        Map<String, Object> properties = new HashMap<>();
        properties.put("accountId", accountId);
        properties.put("accountProvider", accountProvider);

        QHStatAgent.reportEventRaw(context, "$account_logout", properties);

        // Clearing runs after the report with no try around it, so if reportEventRaw throws, the
        // saved account stays in place for the next logout.
        SPUtils.putValue(context, "uid", null);
        SPUtils.putValue(context, "uid_provider", null);
    }
}
