/*
 * Android Service that hosts background SDK work by handing each lifecycle event to a task on a
 * single-threaded executor. onCreate registers the state listener once per instance, builds the
 * executor and submits ServiceInitTask. onStartCommand may invoke a configured callback on API 26
 * and later. It then ensures an executor exists, queues StartCommandTask and returns START_STICKY.
 * onDestroy runs DestroyTask on its own thread, and static accessors expose destroyed, firstStart
 * and statusListener to outside code.
 */
package com.qihoo.sdk.report.network;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;

import app.report.service.DestroyTask;
import app.report.service.NetworkChangeListener;
import app.report.service.ServiceInitTask;
import app.report.service.StartCommandTask;

import com.qihoo.sdk.report.NetWorkServiceCallBack;
import com.qihoo.sdk.report.QHConfig;
import com.qihoo.sdk.report.executor.ExecutorFactory;
import com.qihoo.sdk.report.common.BroadcastManager;
import com.qihoo.sdk.report.common.CommonUtil;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class NetworkService extends Service {
    /**
     * Static, so it outlives a single service instance; onCreate assigns a new executor on every
     * call, while onStartCommand creates one only when the field is null.
     */
    public static ExecutorService executor;
    public IBinder binder = new NetworkBinder();
    /**
     * Keeps a repeated onCreate on the same instance from registering statusListener twice.
     */
    public boolean created = false;
    public boolean destroyed = false;
    public boolean firstStart = true;
    public BroadcastManager.StateListener statusListener = new NetworkChangeListener(this);

    public static boolean isDestroyed(NetworkService service) {
        return service.destroyed;
    }

    public static boolean isFirstStart(NetworkService service) {
        return service.firstStart;
    }

    public static BroadcastManager.StateListener getStatusListener(NetworkService service) {
        return service.statusListener;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return this.binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        CommonUtil.logDebug("NetworkService", "onCreate");
        try {
            if (!created) {
                BroadcastManager.addListener(getApplicationContext(), statusListener);
                created = true;
            }
            ExecutorFactory.init(getApplicationContext());
            executor = ExecutorFactory.wrap(Executors.newSingleThreadExecutor());
            executor.submit(new ServiceInitTask(this));
        } catch (Throwable th) {
            CommonUtil.logErrorWithThrowable("NetworkService", "onCreate", th);
        }
    }

    @Override
    public void onDestroy() {
        CommonUtil.logDebug("NetworkService", "onDestory()");
        // DestroyTask gets its own thread instead of the executor queue, so it does not wait
        // behind pending tasks, and super.onDestroy returns without waiting for it.
        new Thread(new DestroyTask(this)).start();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            // The callback is invoked only on Android O (API 26) and later; any error it throws is
            // logged so the start command is still queued.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NetWorkServiceCallBack networkCallBack = QHConfig.networkCallBack;
                if (networkCallBack != null) {
                    networkCallBack.call(this);
                }
            }
        } catch (Throwable th) {
            CommonUtil.logErrorWithThrowable("NetworkService", "", th);
        }
        CommonUtil.logDebug("NetworkService", "onStartCommand: flags: " + flags + " startId: " + startId);
        // Covers a start command that arrives while no executor is set, for example when onCreate
        // threw before assigning one.
        if (executor == null) {
            ExecutorFactory.init(getApplicationContext());
            executor = ExecutorFactory.wrap(Executors.newSingleThreadExecutor());
        }
        executor.submit(new StartCommandTask(this, intent));
        // START_STICKY asks the system to recreate the service after it is killed; the intent it
        // passes then may be null, and StartCommandTask receives it as is.
        return START_STICKY;
    }

    /**
     * Each static setter returns the value it stored.
     */
    public static boolean setFirstStart(NetworkService service, boolean firstStart) {
        service.firstStart = firstStart;
        return firstStart;
    }

    public static boolean setDestroyed(NetworkService service, boolean destroyed) {
        service.destroyed = destroyed;
        return destroyed;
    }

    /**
     * Binding returns this instance, which adds no methods of its own to Binder.
     */
    public final class NetworkBinder extends Binder {
    }
}
