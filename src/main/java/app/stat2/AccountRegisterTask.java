/*
 * Adds the account id to a caller-supplied property map, plus the provider when it is non-empty,
 * and reports the map as $on_register through the application context held in GlobalConfig.
 */
package app.stat2;

import android.text.TextUtils;

import com.qihoo.sdk.report.QHStatAgent;
import com.qihoo.sdk.report.ReportTask;
import com.qihoo.sdk.report.common.GlobalConfig;

import java.util.Map;

/**
 * 账号注册 Task：补充账号信息后上报 $on_register 事件。
 */
public final class AccountRegisterTask extends ReportTask {
    public final String uid_provider;
    public final Map properties;
    public final String uid;

    public AccountRegisterTask(String uid_provider, Map properties, String uid) {
        super(false);
        this.uid_provider = uid_provider;
        this.properties = properties;
        this.uid = uid;
    }

    @Override
    public void execute() {
        // The map is changed in place, so the caller sees these keys afterwards. accountId is put
        // even when uid is null or empty.
        if (!TextUtils.isEmpty(uid_provider)) {
            properties.put("accountProvider", uid_provider);
        }
        properties.put("accountId", uid);
        QHStatAgent.reportEventRaw(GlobalConfig.appContext, "$on_register", properties);
    }
}
