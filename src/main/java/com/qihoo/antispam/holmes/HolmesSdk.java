/*
 * Static entry point for the host app. init creates a single HolmesContext, chosen by
 * SdkConstants.useProvider, then sets the log level, fills defaults into the config and hands it
 * to that context. updateConfig and getqcid lock on the class and return early with a logged error
 * when init has not run. The account, order, ad and lifecycle methods forward straight to
 * EventTracker without checking sInstance.
 */
package com.qihoo.antispam.holmes;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.qihoo.antispam.holmes.tracking.EventTracker;
import com.qihoo.antispam.holmes.config.DetectConfig;
import com.qihoo.antispam.holmes.config.HolmesConfig;
import com.qihoo.antispam.holmes.config.InitParams;
import com.qihoo.antispam.holmes.config.RuntimeConfig;
import com.qihoo.antispam.holmes.config.SdkConstants;
import com.qihoo.antispam.holmes.interfaces.HolmesContext;
import com.qihoo.antispam.holmes.provider.ProviderHolmesContext;
import com.qihoo.antispam.util.HolmesLogger;

public class HolmesSdk {
    /**
     * Set once by init and never cleared. Non-null means init got past its checks, even if the
     * instance's own setup then threw.
     */
    public static HolmesContext sInstance;

    /**
     * Passes 1 to trackActivity, whereas HolmesContextImpl.init passes 0.
     */
    public static void TrackingActivity(Application application) {
        EventTracker.trackActivity(application, 1);
    }

    /**
     * Acts only when the host left mChannel empty. DC_CHANNEL is read first as a string and, if
     * empty, as an int; an absent int yields 0, so the channel becomes "0". A missing meta-data
     * bundle or any other failure is logged and leaves the config unchanged.
     */
    public static void fillChannelFromManifest(Context context, HolmesConfig config) {
        try {
            if (TextUtils.isEmpty(config.mChannel)) {
                ApplicationInfo applicationInfo = context.getPackageManager()
                        .getApplicationInfo(context.getPackageName(),
                                PackageManager.GET_META_DATA);
                String channel = applicationInfo.metaData.getString("DC_CHANNEL");
                if (TextUtils.isEmpty(channel)) {
                    channel = String.valueOf(applicationInfo.metaData.getInt("DC_CHANNEL"));
                }
                if (!TextUtils.isEmpty(channel)) {
                    config.mChannel = channel;
                }
            }
        } catch (Throwable e) {
            HolmesLogger.error(e, "channel not set.");
        }
    }


    /**
     * Returns "" when init has not run, when the product id is empty, or when a native call
     * throws. Otherwise it runs native init once via initnative and returns the id read for
     * productId.
     */
    public static   String getqcid(Context context,String productId){
        synchronized (HolmesSdk.class) {
            if (sInstance == null) {
                HolmesLogger.error(null, "must call init first.");
                return "";
            }
            if (TextUtils.isEmpty(productId)) {
                HolmesLogger.error(null, "config is null");
                return "";
            }

            try {
                NativeModuleImpl.initnative(context,productId);
                return NativeModuleImpl.ReadID(productId);
            } catch (Throwable e) {
                HolmesLogger.error(e, "gitqcid error.");
                return "";
            }
        }
    }




    /**
     * The class lock is held throughout, so concurrent calls create only one instance. A null
     * config returns before sInstance is set, which leaves init callable again.
     */
    public static void init(Context context, HolmesConfig config) {
        synchronized (HolmesSdk.class) {
            if (config == null) {
                HolmesLogger.error(null, "%s", "config is null");
                return;
            }

            if (sInstance != null) {
                HolmesLogger.warn(new Throwable(), "sdk already inited.");
                return;
            }

            // Enabled logging gives level 3 and disabled logging gives Integer.MAX_VALUE. Debug
            // mode then overrides either of these with 1.
            if (config.mEnableLog) {
                HolmesLogger.logLevel = 3;
            } else {
                HolmesLogger.logLevel = Integer.MAX_VALUE;
            }

            if (config.mDebugMode) {
                HolmesLogger.logLevel = 1;
            }


            // sInstance is assigned before the try block. If setup fails below, the error is only
            // logged and later init calls still find an instance and are refused.
            if(SdkConstants.useProvider){
                sInstance = new ProviderHolmesContext();
            }else{
                sInstance = new HolmesContextImpl();
            }

            try {
                // initParams.channel gets the SDK default, while the host config's own channel is
                // filled separately from the manifest.
                InitParams initParams = new InitParams();
                initParams.sdkVersion = SdkConstants.sdkVersion;
                initParams.channel = SdkConstants.defaultChannel;
                fillChannelFromManifest(context, config);
                // mWaitCloudConfig is forced on whatever the host set. An empty product id falls
                // back to the SDK default.
                config.mWaitCloudConfig = true;
                if(TextUtils.isEmpty(config.mProductId)){
                    config.mProductId = SdkConstants.defaultProductId;
                }
                // EventTracker gets a DetectConfig built from the completed config before the
                // instance's init runs. HolmesContextImpl.init later replaces it with its own.
                EventTracker.runtimeConfig = DetectConfig.fromConfig(context,config,initParams) ;
                sInstance.init(context, config, initParams);
            } catch (Throwable e) {
                HolmesLogger.error(e, e.toString());
            }
        }
    }


    public static void onAccountExit(Context context) {
            EventTracker.accountExit(context);
    }

    /**
     * 用户登录
     * @param account 登录账号
     * @param accountType 登录账号类型
     */
    public static void onAccountLogin(String account, int accountType) {
        EventTracker.accountLogin(account, accountType);
    }

    /**
     * 注销用户
     * @param account 注销账号
     * @param accountType 注销账号类型
     */
    public static void onAccountLogout(String account, int accountType) {
        EventTracker.accountLogout(account, accountType);
    }

    public static void onClickad(String buttonName) {
            EventTracker.clickAd(buttonName);
    }

    /**
     * 订单统计，用于app统计用户订单
     * @param orderId         订单ID
     * @param payProviderId   支付提供商ID
     * @param orderAmount     订单金额
     */
    public static void onOrder(String orderId, String payProviderId, double orderAmount) {
        EventTracker.order(orderId, payProviderId, orderAmount);
    }

    public static void onPause(Context context) {
        EventTracker.pause(context);
    }

    /**
     * 注册用户
     * @param account 注册账号
     * @param accountType 注册账号类型
     */
    public static void onRegister(String account, int accountType) {
        EventTracker.register(account, accountType);
    }

    public static void onResume(Context context) {
            EventTracker.resume(context);
    }


    /**
     * 更新运行时配置
     * @param context 上下文
     * @param config 运行时配置
     */
    public static void updateConfig(Context context , RuntimeConfig config) {
        // The check and the forwarding share the class lock with init. A throw from the instance
        // is logged, not rethrown.
        synchronized (HolmesSdk.class) {
            if (sInstance == null) {
                HolmesLogger.error(null, "must call init first.");
                return;
            }
            if (config == null) {
                HolmesLogger.error(null, "config is null");
                return;
            }

            try {
                sInstance.updateConfig(config);
            } catch (Throwable e) {
                HolmesLogger.error(e, "updateConfig error.");
            }
        }
    }

}
