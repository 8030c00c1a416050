package com.qihoo360.replugin;

import android.os.IBinder;

import com.qihoo360.replugin.model.PluginInfo;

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

    /**
     * The framework's own settings and plugin list under their obfuscated names, as
     * app.deviceid.IdStore uses them: g records where each binder was fetched from, and b.a hands
     * the framework a plugin that was found on disk (this stand-in keeps no plugin list).
     */
    public static class a {
        public static boolean g;
        public static final a b = new a();

        public void a(PluginInfo pluginInfo) {
        }
    }
}
