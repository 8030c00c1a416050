package app.stat.adv;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.qihoo.sdk.report.upload.AppActiveManager;

/**
 * Keeps AdvActiveService.resumed in step with the app's activities; each resume schedules the
 * activation check, which calls service.resume().
 */
public final class AdvLifecycleCallbacks implements Application.ActivityLifecycleCallbacks {
    public final AdvActiveService service;
    public final AdvListener callback;

    public AdvLifecycleCallbacks(AdvActiveService service, AdvListener advCallback) {
        this.service = service;
        this.callback = advCallback;
    }

    /**
     * Android pauses the old activity before resuming the new one, so during a switch resumed
     * briefly reads false and ends true.
     */
    @Override
    public void onActivityResumed(Activity activity) {
        service.resumed = true;
        // Every resume, including a return from another activity in the app, schedules the
        // activation check again.
        AppActiveManager.scheduleActive();
    }

    @Override
    public void onActivityPaused(Activity activity) {
        service.resumed = false;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
