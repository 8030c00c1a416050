package abtest.client;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Activity callbacks that do nothing, so a subclass overrides only the ones it needs.
 */
public class ActivityCallbacksBase implements Application.ActivityLifecycleCallbacks {
    /**
     * Every callback is empty, so registering this class alone changes no behavior until a
     * subclass overrides something.
     */
    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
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
