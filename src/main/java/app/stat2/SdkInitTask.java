/*
 * Runs SDK startup as a fixed sequence: a check, a preference upgrade, network senders, state
 * listeners, GlobalConfig, the native crash module and, conditionally, ConfigManager. The appkey
 * and channel are validated only afterwards: a missing appkey is logged as an error and a missing
 * channel as a warning. Neither undoes the earlier steps.
 */
package app.stat2;

import android.content.Context;
import android.text.TextUtils;

import com.qihoo.sdk.report.NativeModule;
import com.qihoo.sdk.report.QHConfig;
import com.qihoo.sdk.report.QHStatAgent;
import com.qihoo.sdk.report.ReportTask;
import com.qihoo.sdk.report.common.CommonUtil;
import com.qihoo.sdk.report.common.GlobalConfig;
import com.qihoo.sdk.report.common.SPUtils;
import com.qihoo.sdk.report.config.ConfigManager;
import com.qihoo.sdk.report.network.NetworkSender;

/**
 * SDK 初始化 Task：在后台线程完成各子系统初始化，并检查 appkey 与 channel。
 */
public final class SdkInitTask extends ReportTask {
    public final Context context;

    public final Context appContext;

    public SdkInitTask(Context context, Context appContext) {
        super(false);
        this.context = context;
        this.appContext = appContext;
    }

    @Override
    public void execute() {
        // Steps run strictly in sequence. Any exception skips every later step, including the
        // appkey and channel checks, and is logged.
        try {
            QHStatAgent.checkLdSdk();

            //先初始化sp
            SPUtils.upgradeSharedPreferences(context);
            //初始化网络sender
            NetworkSender.initNetworks(context);
            //注册监听
            QHStatAgent.startListener(context);
            //初始化GlobalConfig
            GlobalConfig.initConfig(context);

            // Native Crash 模块初始化
            NativeModule.initNativeCrash(context);

            //非手动模式且非安全模式时初始化 ConfigManager
            if (!QHConfig.isManualMode(appContext)){
                // Manual and safe mode are read from appContext, while the other steps use
                // context. ConfigManager.init runs only when both flags are off.
                if(!QHConfig.isSafeModel(appContext)) {
                    ConfigManager.init(context);
                }
            }

            // The appkey check runs after every subsystem is initialized, so a missing key is only
            // reported, not prevented.
            String appkey = CommonUtil.loadAppKey(context);
            if (TextUtils.isEmpty(appkey)) {
                CommonUtil.logError("QHStatAgent","Qdas SDK error appkey=null  please set appkey");
            }

            String channel = CommonUtil.getChannel(context);
            if (TextUtils.isEmpty(channel)) {
                CommonUtil.logWarn("QHStatAgent", "Qdas SDK error channel=null  please set channel", null);
            }
        } catch (Throwable t) {
            CommonUtil.logErrorWithThrowable("QHStatAgent", "init", t);
        }
    }
}
