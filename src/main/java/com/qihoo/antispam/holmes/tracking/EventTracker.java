package com.qihoo.antispam.holmes.tracking;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import com.qihoo.antispam.holmes.config.DetectConfig;
import com.qihoo.antispam.util.HolmesLogger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Records the host's behaviour events (account, order, ad click, page resume and pause) with
 * their time, under the report keys LocalStore names. trackActivity records resume and pause of
 * every activity by itself; it hooks the application once, whether init (mode 0) or the host
 * (mode 1) asks first.
 */
public class EventTracker {
    public static DetectConfig runtimeConfig;
    public static boolean tracking;

    /**
     * The flag is set before registering, so the application is hooked at most once per process.
     * The mode does not change what is registered.
     */
    public static synchronized void trackActivity(Application application, int mode) {
        if (tracking) {
            return;
        }
        tracking = true;
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
                // Each resume records the activity's class name, not the instance.
                resume(activity);
            }

            @Override
            public void onActivityPaused(Activity activity) {
                pause(activity);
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
        });
    }

    /**
     * namesAndValues alternates names (Strings) and values. For example, ("nq123", "order", "A1",
     * "provider", "p", "amount", 9.9) stores {"t":<now>,"order":"A1","provider":"p","amount":9.9}.
     * An odd count throws ArrayIndexOutOfBoundsException, which is not caught here. A null value
     * leaves its name out, because JSONObject.put with null removes the key.
     */
    private static void record(String key, Object... namesAndValues) {
        try {
            JSONObject event = new JSONObject();
            // Set first, so a pair named "t" would replace the time.
            event.put("t", System.currentTimeMillis());
            for (int i = 0; i < namesAndValues.length; i += 2) {
                event.put((String) namesAndValues[i], namesAndValues[i + 1]);
            }
            // Only the newest event per key is kept until the scheduler moves them.
            EventManager.getInstance().add(key, event.toString());
        } catch (JSONException e) {
            HolmesLogger.error(e, "event %s", key);
        }
    }

    public static void accountExit(Context context) {
        record("nq119", "page", context.getClass().getName());
    }

    public static void accountLogin(String account, int accountType) {
        record("nq120", "account", account, "type", accountType);
    }

    public static void accountLogout(String account, int accountType) {
        record("nq121", "account", account, "type", accountType);
    }

    public static void register(String account, int accountType) {
        record("nq122", "account", account, "type", accountType);
    }

    /**
     * A NaN or infinite amount makes put throw JSONException. The event is then logged and
     * dropped.
     */
    public static void order(String orderId, String payProviderId, double orderAmount) {
        record("nq123", "order", orderId, "provider", payProviderId, "amount", orderAmount);
    }

    public static void resume(Context context) {
        record("nq124", "page", context.getClass().getName());
    }

    public static void pause(Context context) {
        record("nq125", "page", context.getClass().getName());
    }

    public static void clickAd(String buttonName) {
        record("nq126", "button", buttonName);
    }
}
