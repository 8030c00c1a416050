package com.qihoo360.ld.sdk.internals;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.qihoo360.ld.sdk.LDConfig;
import com.qihoo360.ld.sdk.util.LDLog;
import com.qihoo360.ld.sdk.utils.SdkConstants;

/**
 * While safe mode is on, listens for the broadcast that DeviceIdProvider.disableSafeMode sends,
 * so that every process of the app leaves safe mode together.
 */
public final class SafeModeHelper extends BroadcastReceiver {
    public static final String ACTION_DISABLE_SAFE_MODE = "ld.intent.action.DISABLE_SAFE_MODE";

    public final Context context;
    public final LDConfig config;
    public boolean registered;

    public SafeModeHelper(Context context, LDConfig config) {
        this.context = context;
        this.config = config;
    }

    // Registers the receiver while safe mode is on and drops it once safe mode is off.
    public synchronized void refresh() {
        // registered prevents a second registration, and it prevents unregistering a receiver that
        // was never registered, which throws IllegalArgumentException.
        if (config.isEnableSafeMode() && !registered) {
            IntentFilter filter = new IntentFilter(ACTION_DISABLE_SAFE_MODE);
            if (Build.VERSION.SDK_INT >= 33) {
                // Android 13 requires an explicit exported flag. It is exported so that broadcasts
                // from the app's other processes arrive, and only senders holding
                // SdkConstants.permission get through.
                context.registerReceiver(this, filter, SdkConstants.permission, null, Context.RECEIVER_EXPORTED);
            } else {
                context.registerReceiver(this, filter, SdkConstants.permission, null);
            }
            registered = true;
        } else if (!config.isEnableSafeMode() && registered) {
            context.unregisterReceiver(this);
            registered = false;
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        LDLog.debug("safe mode disabled by broadcast");
        // The shared config is cleared first, so the refresh below finds safe mode off and
        // unregisters this receiver.
        config.disableSafeMode();
        refresh();
    }
}
