// Stand-in for the plugin framework that hosts this app (the plugin factory), which is not fetched: only
// what app.deviceid.IdStore uses.
package com.qihoo360.i;

import android.content.Context;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class Factory {
    /**
     * The context of each loaded plugin, by plugin name.
     */
    public static final Map<String, Context> pluginContexts = new ConcurrentHashMap<>();

    public static Context queryPluginContext(String plugin) {
        return pluginContexts.get(plugin);
    }

    // The plugin whose context was made with this class loader; null for the host's own.
    public static String fetchPluginName(ClassLoader loader) {
        for (Map.Entry<String, Context> entry : pluginContexts.entrySet()) {
            if (entry.getValue().getClassLoader() == loader) {
                return entry.getKey();
            }
        }
        return null;
    }
}
