/*
 * Global Activity callbacks that mark the agent as ready on a resume and record each resume and
 * pause with elapsed-realtime timestamps. On pause, the page duration is reported as the current
 * elapsed realtime minus QHStatAgent.resumeRealTime. If a pause arrives while the agent is not yet
 * ready, a resume stamped with this tracker's creation time is recorded first. Both handlers catch
 * every Throwable, so a failure never reaches the Activity.
 */
package app.stat2;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.SystemClock;

import com.qihoo.sdk.report.QHStatAgent;
import com.qihoo.sdk.report.common.CommonUtil;
import com.qihoo.sdk.report.common.GlobalConfig;

/**
 * Activity 生命周期追踪器
 *
 * 监听全局 Activity 的 Resume 和 Pause 事件，用于统计页面访问时长和会话管理。
 */
public final class ActivityLifecycleTracker implements Application.ActivityLifecycleCallbacks {

    /**
     * 追踪器创建时的 elapsedRealtime。
     * 若 onActivityPaused 时尚未收到过 onActivityResumed，用该值补记 recordResume。
     */
    public final long startTime = SystemClock.elapsedRealtime();

    @Override
    public void onActivityPaused(Activity activity) {
        try {
            Context context = GlobalConfig.getSafeContext(activity);
            String activityName = activity.getLocalClassName();
            long currentElapsedRealtime = SystemClock.elapsedRealtime();
            CommonUtil.logDebug("registerActivity","onActivityPaused:"+activityName);
            //在onResume之后进行的初始化会在这里把onResume补录上
            if (!QHStatAgent.sdkReady) {
                // Example: the tracker is created at elapsed 10000 ms and paused at 25000 ms with
                // no resume seen, so the logged usage time is 25000 - 10000 = 15000 ms.
                QHStatAgent.recordResume(context, activityName, startTime);
                CommonUtil.logDebug("registerActivity","是在onResume之后调用的初始化。需要补上onResume("+startTime+"),使用时长为:"+(currentElapsedRealtime-startTime));
            }
            //记录当前页面的停留时间
            QHStatAgent.reportSessionPause(context, activityName, System.currentTimeMillis(), currentElapsedRealtime - QHStatAgent.resumeRealTime);
        } catch (Throwable e) {
            CommonUtil.logErrorWithThrowable("QHStatAgent","onActivityPaused", e);
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        try {
            // The flag is set before recordResume, so a later pause takes the normal path even if
            // recordResume throws.
            QHStatAgent.sdkReady = true;

            String activityName = activity.getLocalClassName();
            CommonUtil.logDebug("registerActivity","onActivityResumed:"+activityName);
            QHStatAgent.recordResume(GlobalConfig.getSafeContext(activity), activityName, SystemClock.elapsedRealtime());
        } catch (Throwable e) {
            CommonUtil.logErrorWithThrowable("QHStatAgent","onActivityResumed", e);
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) { }

    @Override
    public void onActivityStarted(Activity activity) { }

    @Override
    public void onActivityStopped(Activity activity) { }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) { }

    @Override
    public void onActivityDestroyed(Activity activity) { }
}
