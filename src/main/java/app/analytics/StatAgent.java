/*
 * Wraps a statistics SDK in one object whose constructor configures and starts it, and whose other
 * methods forward status, page and duration events to the matching static QHStatAgent calls. Every
 * event method passes the stored application context to the SDK. The constructor is the only place
 * where the SDK is initialized and the activity lifecycle tracker is registered.
 */
package app.analytics;

import android.app.Application;
import android.content.Context;

import app.stat2.ActivityLifecycleTracker;
import app.util.Logger;

import com.qihoo.sdk.report.QHConfig;
import com.qihoo.sdk.report.QHStatAgent;
import com.qihoo.utils.DeviceUtils;

/**
 * 统计上报
 */
public class StatAgent {
    /**
     * Holds the application context rather than the caller's, so the stored reference outlives any
     * single activity.
     */
    public Context context;

    /**
     * 统计 sdk 相关初始化
     */
    public StatAgent(Context context, boolean isMainProcess) {
        this.context = context.getApplicationContext();

        QHStatAgent.setLoggingEnabled(Logger.isEnabled());
        QHConfig.setAppkey(this.context, "YOUR_APP_KEY");
        // 安全模式
        QHConfig.setDefaultSafeModel(context, isMainProcess);
        // 渠道号
        QHConfig.x = true;
        // The channel is read by DeviceUtils.getChannel and set before init runs.
        QHStatAgent.setChannel(context, DeviceUtils.getChannel(this.context, false));
        // 启动统计sdk
        QHStatAgent.init(context);
        QHStatAgent.openActivityDurationTrack(context, false);
        QHConfig.y = true;
        // activity生命周期监听
        Application app = (Application) context.getApplicationContext();
        // Registering on the Application delivers lifecycle callbacks for every activity of the
        // process from this point on.
        app.registerActivityLifecycleCallbacks(new ActivityLifecycleTracker());
    }

    public void recordStatusEvent(String eventId, int status) {
        QHStatAgent.onStatusEvent(context, eventId, status);
    }

    // page view attr
    public void onResume(String activityName) {
        QHStatAgent.onResume(context, activityName);
    }

    public void onPageStart(String pageName) {
        QHStatAgent.onPageStart(context, pageName);
    }

    /**
     * prePageName is reported as the page that came before pageName.
     */
    public void onPageEnd(String pageName, String prePageName) {
        QHStatAgent.onPageEnd(context, pageName, prePageName);
    }

    // activity duration
    public void onPause() {
        QHStatAgent.onPause(context);
    }
}
