package com.qihoo.appstore.lite;

import android.app.Application;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import app.deviceid.IdStore;
import app.host.ipc.HostWrapperImpl;
import app.host.ipc.NetStatusWrapperImpl;
import app.host.ipc.RequestWrapperImpl;
import app.host.ipc.StatWrapperImpl;
import app.lifecycle.AppExitReceiver;
import app.lifecycle.AppLifecycleCallbacks;
import app.network.NetworkMonitor;
import app.util.ContextHolder;
import app.util.network.NetUtils;
import stat.proxy.StatAgentProxy;

import com.qihoo360.replugin.RePlugin;

/**
 * The app's start. Until the user agrees to the terms the app runs in safe mode; the agreement is
 * kept for later starts.
 */
public class App extends Application {
    /**
     * What the app's consent screen sends when the user agrees (under the app's signature
     * permission, so only the app's own processes can end safe mode).
     */
    public static final String ACTION_USER_AGREED = "com.qihoo.appstore.lite.action.USER_AGREED";

    public boolean safeMode;
    public NetworkMonitor networkMonitor;

    @Override
    public void onCreate() {
        super.onCreate();
        // First, so everything set up below can already reach the contexts through ContextHolder.
        ContextHolder.setContexts(this, getBaseContext());
        // The manifest declares no other process, so this one is the main (persistent) process.
        IdStore.debugEnabled = true;
        // No stored agreement (first start or cleared data) means safe mode.
        safeMode = !getSharedPreferences("app", MODE_PRIVATE).getBoolean("user_agreed", false);
        // Gets the mode read just above, so the stat SDK starts in the same mode as the app.
        StatAgentProxy.initSdk(this, safeMode);
        if (safeMode) {
            // Only registered in safe mode; the permission argument drops any broadcast whose
            // sender lacks <package>.permission.LD_SDK.
            registerReceiver(new AppExitReceiver(this), new IntentFilter(ACTION_USER_AGREED),
                    getPackageName() + ".permission.LD_SDK", null);
        }
        registerActivityLifecycleCallbacks(new AppLifecycleCallbacks());
        // Connectivity changes refresh NetUtils and reach its observers; NetworkMonitor, one of
        // them, pushes each change to the plugins that asked for it.
        registerReceiver(new NetUtils.ConnectivityReceiver(), new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        networkMonitor = NetworkMonitor.instance;
        // The host's services for plugins, where StatBridge and HostResources fetch them.
        RePlugin.registerBinder("main", "Stat", new StatWrapperImpl());
        RePlugin.registerBinder("main", "Host", new HostWrapperImpl());
        RePlugin.registerBinder("main", "NetStatus", new NetStatusWrapperImpl());
        RePlugin.registerBinder("main", "Request", new RequestWrapperImpl());
    }

    /** The user has agreed (see AppExitReceiver): leave safe mode, now and at later starts. */
    public static void leaveSafeMode(App app) {
        app.safeMode = false;
        // apply() writes in the background; the field is set first so this process sees the change
        // at once, and later starts read the stored true.
        app.getSharedPreferences("app", MODE_PRIVATE).edit().putBoolean("user_agreed", true).apply();
    }
}
