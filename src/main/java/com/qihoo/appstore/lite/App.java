package com.qihoo.appstore.lite;

import android.app.Application;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import app.lifecycle.AppLifecycleCallbacks;
import app.network.NetworkMonitor;
import app.util.ContextHolder;
import app.util.network.NetUtils;

/**
 * The app's start. Until the user agrees to the terms the app runs in safe mode; the agreement is
 * kept for later starts.
 */
public class App extends Application {
    public boolean safeMode;
    public NetworkMonitor networkMonitor;

    @Override
    public void onCreate() {
        super.onCreate();
        ContextHolder.setContexts(this, getBaseContext());
        safeMode = !getSharedPreferences("app", MODE_PRIVATE).getBoolean("user_agreed", false);
        registerActivityLifecycleCallbacks(new AppLifecycleCallbacks());
        // Connectivity changes refresh NetUtils and reach its observers; NetworkMonitor, one of
        // them, pushes each change to the plugins that asked for it.
        registerReceiver(new NetUtils.ConnectivityReceiver(), new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        networkMonitor = NetworkMonitor.instance;
    }

    /** The user has agreed (see AppExitReceiver): leave safe mode, now and at later starts. */
    public static void a(App app) {
        app.safeMode = false;
        app.getSharedPreferences("app", MODE_PRIVATE).edit().putBoolean("user_agreed", true).apply();
    }
}
