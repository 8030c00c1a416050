/*
 * Registers one broadcast receiver on the application context and keeps a set of state listeners.
 * The receiver's filter covers connectivity changes, screen on and off, and four custom actions.
 * addListener stores the listener and then makes sure the receiver is registered. A static flag
 * keeps registration to a single success per process. dispatchAction wraps an action string in a
 * ConnectionEventTask and runs it on the shared TaskExecutor.
 */
package com.qihoo.sdk.report.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;

import app.report.runtime.ActionBroadcastReceiver;
import app.report.runtime.ConnectionEventTask;

import com.qihoo.sdk.report.upload.TaskExecutor;

import java.util.Collection;
import java.util.EventListener;
import java.util.concurrent.CopyOnWriteArraySet;

public final class BroadcastManager {
    /**
     * Each custom action name ends with the app key, or its default, so the filter only matches
     * actions built for this app key.
     */
    public static final String ACTION_SAFE_MODE = "QDAS_ACTION_SAFE_MODEL_" + CommonUtil.getAppKeyOrDefault();
    public static final String ACTION_MANUAL_MODE = "QDAS_ACTION_MANUAL_MODE_" + CommonUtil.getAppKeyOrDefault();
    public static final String ACTION_SET_TAG = "QDAS_ACTION_SET_TAG_" + CommonUtil.getAppKeyOrDefault();
    public static final String ACTION_SET_EXT_TAGS = "QDAS_ACTION_SET_EXT_TAGS_" + CommonUtil.getAppKeyOrDefault();

    public interface StateListener extends EventListener {
        void onConnectivityChanged(boolean isConnected, int connectionType);

        void onScreenOff();

        void onScreenOn(boolean isConnected, int connectionType);
    }

    /**
     * A copy-on-write set ignores duplicate listeners and lets callers iterate while others add or
     * remove.
     */
    public static Collection<StateListener> listeners = new CopyOnWriteArraySet<StateListener>();
    public static Collection<StateListener> getListeners() {
        return listeners;
    }

    public static void removeListener(StateListener listener) {
        listeners.remove(listener);
    }

    /**
     * Add the listener before registering, so it is already in the set when the first broadcast
     * comes in; repeated calls do not register again.
     */
    public static void addListener(Context context, StateListener listener){
        listeners.add(listener);
        registerReceiver(context);
    }

    /**
     * Set only after registration succeeds, so a failed attempt is tried again on the next
     * registerReceiver call.
     */
    public static boolean registered = false;
    public static BroadcastReceiver receiver = new ActionBroadcastReceiver();

    public static void registerReceiver(Context context) {
        CommonUtil.logDebug("BroadcastManager", "StartRegisterReceiver:" + registered + ",listeners.size:" + listeners.size());
        if (!registered) {
            try {
                IntentFilter filter = new IntentFilter();
                filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
                filter.addAction("android.intent.action.SCREEN_ON");
                filter.addAction("android.intent.action.SCREEN_OFF");
                filter.addAction(ACTION_SAFE_MODE);
                filter.addAction(ACTION_MANUAL_MODE);
                filter.addAction(ACTION_SET_TAG);
                filter.addAction(ACTION_SET_EXT_TAGS);
                // Registered on the application context so it does not depend on the caller's
                // lifetime; only senders holding AppConstants.messagePermission get their
                // broadcasts delivered.
                context.getApplicationContext().registerReceiver(receiver, filter, AppConstants.messagePermission, null);
                registered = true;
            } catch (Throwable e) {
                // Any failure is only logged; registered stays false and no exception reaches the
                // caller.
                CommonUtil.logErrorWithThrowable("BroadcastManager", "registerBroadcastReceiver", e);
            }
        }
        CommonUtil.logDebug("BroadcastManager", "EndRegisterReceiver:" + registered + ",listeners.size:" + listeners.size());
    }

    public static void dispatchAction(Context context, String action) {
        // The action is handled on the executor, off the caller's thread.
        ConnectionEventTask task = new ConnectionEventTask(context, action);
        TaskExecutor.getExecutor(context).execute(task);
    }

}
