/*
 * Sends statistics events from a plugin through the StatWrapper held by StatBridge, and keeps a
 * thread-safe map of startup markers by plugin name. onEvent fills the event bundle by asking the
 * wrapper for the current page id when none is usable, and for the previous page id. It then adds
 * the OS name and pvc before the METHOD_ON_EVENT call. Each wrapper call is guarded, so a failure
 * leaves an empty string or skips sending instead of throwing.
 */
package app.stat;

import android.os.Bundle;
import android.text.TextUtils;

import app.bridge.StatBridge;
import app.common.OsUtils;
import app.ipc.StatWrapper;
import app.plugin.PluginInfo;
import app.util.Logger;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 统计帮助类
 *
 */
public final class StatHelper {

    /**
     * 上个页面id
     */
    public static String prePageId;
    /**
     * 当前页面id
     */
    public static String currentPageId;
    /**
     * 存放插件名对应的启动标识
     */
    public static final Map<String, String> pluginStartups = new ConcurrentHashMap<>();

    /**
     * Fills bundle with curpage, prepage, sysOs and pvc and sends it through the stat wrapper. Mask
     * bit 2 drops the given pageId so it is looked up instead; bit 4 drops bundle. For example,
     * mask 6 clears both.
     */
    public static void onEvent(String eventId, String pageId, Bundle bundle, int mask) {
        // mask 第 2 位忽略 pageId，第 4 位忽略 bundle
        if ((mask & 2) != 0) {
            // For example, mask 2 with pageId "home" still looks the page up, while mask 4 keeps
            // pageId but leaves the caller's bundle unsent and unchanged.
            pageId = null;
        }
        if ((mask & 4) != 0) {
            bundle = null;
        }
        if (bundle == null) {
            // A fresh bundle keeps the put calls below from hitting null.
            bundle = new Bundle();
        }
        // Both null and empty page ids trigger the lookup. If the wrapper is absent, returns null
        // or throws, curpage is sent as an empty string.
        if (TextUtils.isEmpty(pageId)) {
            StatWrapper wrapper = StatBridge.instance.getStatWrapper();
            if (wrapper != null) {
                try {
                    Bundle result = wrapper.call("METHOD_GET_PAGEID", PluginInfo.name, new Bundle());
                    if (result != null) {
                        pageId = result.getString("KEY_RETURN_RESULT", "");
                    } else {
                        pageId = "";
                    }
                } catch (Throwable e) {
                    pageId = "";
                }
            } else {
                pageId = "";
            }
        }
        bundle.putString("curpage", pageId);
        String prePage = "";
        // The wrapper is fetched again for each step, and each step checks it for null separately.
        // prepage falls back to an empty string.
        StatWrapper preWrapper = StatBridge.instance.getStatWrapper();
        if (preWrapper != null) {
            try {
                Bundle result = preWrapper.call("METHOD_GET_PRE_PAGEID", PluginInfo.name, new Bundle());
                if (result != null) {
                    prePage = result.getString("KEY_RETURN_RESULT", "");
                }
            } catch (Throwable ignored) {
            }
        }
        bundle.putString("prepage", prePage);
        bundle.putString("sysOs", OsUtils.isHarmonyOs() ? "harmony" : "android");
        StatWrapper eventWrapper = StatBridge.instance.getStatWrapper();
        if (eventWrapper != null) {
            try {
                // The bundle is modified in place, so one passed in by the caller keeps these keys
                // afterwards.
                bundle.putInt("pvc", 0);
                Bundle args = new Bundle();
                args.putString("KEY_ARGS_ID", eventId);
                args.putBundle("KEY_ARGS_BUNDLE", bundle);
                args.putInt("KEY_ARGS_ACC", 1);
                eventWrapper.call("METHOD_ON_EVENT", PluginInfo.name, args);
            } catch (Throwable ignored) {
            }
        }
        if (Logger.isEnabled()) {
            // Logged even when no wrapper was available and nothing was sent.
            Logger.log("StatHelper", "eventId = " + eventId + ", bundle = " + bundle);
        }
    }

    public static final void putPluginStartup(String pluginName, String startup) {
        // ConcurrentHashMap rejects null keys and values, so a null pluginName or startup throws
        // NullPointerException.
        pluginStartups.put(pluginName, startup);
    }

    public static final String getPluginStartup(String pluginName) {
        // Returns null for a plugin that has no startup marker, and throws for a null name.
        return pluginStartups.get(pluginName);
    }
}
