/*
 * Activity lifecycle hook that acts only when an activity is created; all the other callbacks are
 * empty. When the activity is the class named ...homepage.activity.MainActivity, or any class
 * whose name contains WebViewActivity, and the network is not connected, it shows a short custom
 * toast and records a stat event.
 */
package app.lifecycle;

import android.app.Activity;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.widget.Toast;

import app.stat.StatHelper;
import app.util.ContextHolder;
import app.util.network.NetUtils;

import com.qihoo.appstore.lite.R;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class AppLifecycleCallbacks implements android.app.Application.ActivityLifecycleCallbacks{

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {

        // check network.
        if (Intrinsics.areEqual(activity.getClass().getName(), "com.qihoo.appstore.lite.plugin.homepage.activity.MainActivity")
                || StringsKt.indexOf(activity.getClass().getName(), "WebViewActivity", 0, false) >= 0) {

            NetworkInfo networkInfo = NetUtils.getNetworkInfo(true);
            // A null NetworkInfo counts as disconnected.
            boolean isConnected = networkInfo != null && networkInfo.isConnected();

            if (false == isConnected) {
                // toast.
                Toast toast = new Toast(ContextHolder.appContext);
                toast.setView(LayoutInflater.from(ContextHolder.appContext).inflate(R.layout.view_toast_network, null));
                toast.setDuration(Toast.LENGTH_SHORT);
                toast.show();

                // The event is recorded once for each qualifying activity creation, so opening
                // several such screens offline records several events.
                StatHelper.onEvent("networkErrorToast_show", null, null, 6);

            }
        }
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
