/*
 * Persists the signed-in account id and provider in preferences under "uid" and "uid_provider",
 * then reports a $account_login event carrying the same two values. AccountLogoutTask later reads
 * back and clears these two keys.
 */
package app.stat2;

import android.content.Context;

import com.qihoo.sdk.report.QHStatAgent;
import com.qihoo.sdk.report.ReportTask;
import com.qihoo.sdk.report.common.SPUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * 账号登录 Task
 *
 * 保存账号信息并上报 $account_login 事件。
 */
public final class AccountLoginTask extends ReportTask {
    public final Context context;

    public final String accountId;

    public final String accountProvider;

    public AccountLoginTask(Context context, String accountId, String accountProvider) {
        super(true);
        this.context = context;
        this.accountId = accountId;
        this.accountProvider = accountProvider;
    }

    @Override
    public void execute() {
        // Both values are written before the report, so they stay stored even if reportEventRaw
        // throws. Null inputs are stored and reported as given.
        SPUtils.putValue(context, "uid", accountId);
        SPUtils.putValue(context, "uid_provider", accountProvider);
        Map<String, Object> properties = new HashMap<>();
        properties.put("accountId", accountId);
        properties.put("accountProvider", accountProvider);
        QHStatAgent.reportEventRaw(context, "$account_login", properties);
    }
}
