package com.qihoo360.replugin;

import android.os.IBinder;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the plugin framework, which can't be had here: plugins (and the host, as "main")
 * register binders by name, and fetchBinder returns them.
 */
public class RePlugin {
    private static final Map<String, IBinder> binders = new ConcurrentHashMap<>();

    public static void registerBinder(String pluginName, String binderName, IBinder binder) {
        binders.put(pluginName + '/' + binderName, binder);
    }

    /** The binder that pluginName registered under binderName, or null. */
    public static IBinder fetchBinder(String pluginName, String binderName) {
        return binders.get(pluginName + '/' + binderName);
    }
}
