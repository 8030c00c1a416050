/*
 * Handles stat calls that arrive over the binder, choosing the action by method name. Event,
 * status-event and page enter/leave calls go straight to the reporting SDK once
 * StatAgentProxy.initialized is set; before that, each is queued as an AgentObject through
 * addAgentObject. Page enter and leave also store the current and previous page ids in
 * StatHelper's static fields, which the page-id queries read back. Resume, pause and the M2 query
 * go to StatAgentProxy, and the startup calls read and write per-plugin startup strings through
 * StatHelper. Every branch returns a non-null Bundle, which is empty when input is missing or the
 * method is unknown.
 */
package app.host.ipc;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import app.ipc.StatWrapper;
import app.stat.StatHelper;
import stat.proxy.StatAgentProxy;
import app.util.ContextHolder;
import app.util.Logger;

import com.qihoo.sdk.report.QHStatAgent;

import java.util.HashMap;
import java.util.Set;

public class StatWrapperImpl extends StatWrapper.Stub {

    /**
     * Tag passed to Logger for the page and resume/pause log lines below.
     */
    public static final String TAG = "f";

    @Override
    public Bundle call(String method, String bundleId, Bundle bundle) {
        // An empty method name returns before the bundle is touched.
        if (TextUtils.isEmpty(method)) {
            return new Bundle();
        }
        BundleUtils.applyClassLoader(bundle);
        // This context is used only for queued page objects and for resume/pause; direct reports
        // use the proxy's own stored context.
        Context context = ContextHolder.appContext;

        switch (method) {
            case "METHOD_ON_EVENT": {
                if (bundle != null) {
                    String eventId = bundle.getString("KEY_ARGS_ID");
                    Bundle argsBundle = bundle.getBundle("KEY_ARGS_BUNDLE");
                    // The accuracy value defaults to 1 when the caller leaves out KEY_ARGS_ACC.
                    int acc = bundle.getInt("KEY_ARGS_ACC", 1);
                    // An event with no id is dropped silently, but the caller still gets an empty
                    // Bundle.
                    if (!TextUtils.isEmpty(eventId)) {
                        // argsBundle
                        HashMap<String, String> argsMap = new HashMap<>();
                        if (argsBundle != null) {
                            Set<String> keys = argsBundle.keySet();
                            for (String key : keys) {
                                Object value = argsBundle.get(key);
                                // Each value becomes text through String.valueOf, so the int 3
                                // becomes "3" and a null value becomes "null".
                                argsMap.put(key, String.valueOf(value));
                            }
                        }
                        // Report now if the SDK is ready, otherwise queue the event.
                        if (StatAgentProxy.initialized.get()) {
                            QHStatAgent.onEvent(StatAgentProxy.statAgent.context, eventId, argsMap, acc);
                        } else {
                            // The queued object keeps the same id, argument map and accuracy that
                            // the direct call would have used.
                            StatAgentProxy.addAgentObject(new StatAgentProxy.AgentObject(5, eventId, argsMap, acc));
                        }
                    }
                }
                return new Bundle();
            }
            case "METHOD_ON_STATUS_EVENT": {
                if (bundle != null) {
                    String eventId = bundle.getString("KEY_ARGS_ID");
                    // The status defaults to 0 when it is absent.
                    int status = bundle.getInt("KEY_ARGS_STATUS", 0);
                    if (!TextUtils.isEmpty(eventId)) {
                        if (StatAgentProxy.initialized.get()) {
                            QHStatAgent.onStatusEvent(StatAgentProxy.statAgent.context, eventId, status);
                        } else {
                            StatAgentProxy.addAgentObject(new StatAgentProxy.AgentObject(11, eventId, status));
                        }
                    }
                }
                return new Bundle();
            }
            case "METHOD_ON_ENTER": {
                if (bundle != null) {
                    String pageId = bundle.getString("KEY_ARGS_PAGEID");
                    if (!TextUtils.isEmpty(pageId)) {
                        if (StatAgentProxy.initialized.get()) {
                            QHStatAgent.onPageStart(StatAgentProxy.statAgent.context, pageId);
                        } else {
                            // A queued page start carries the caller-independent app context and a
                            // null referrer.
                            StatAgentProxy.addAgentObject(new StatAgentProxy.AgentObject(context, 3, pageId, null));
                        }
                        // currentPageId is updated whether the page start was reported or queued;
                        // METHOD_GET_PAGEID reads it.
                        StatHelper.currentPageId = pageId;
                        if (Logger.canLog()) {
                            Logger.log(TAG, "onEnter");
                        }
                    }
                }
                return new Bundle();
            }
            case "METHOD_ON_LEAVE": {
                if (bundle != null) {
                    String pageId = bundle.getString("KEY_ARGS_PAGEID");
                    // The referrer may be null and is passed on unchanged.
                    String referrer = bundle.getString("KEY_ARGS_REFER");
                    if (!TextUtils.isEmpty(pageId)) {
                        if (StatAgentProxy.initialized.get()) {
                            QHStatAgent.onPageEnd(StatAgentProxy.statAgent.context, pageId, referrer);
                        } else {
                            StatAgentProxy.addAgentObject(new StatAgentProxy.AgentObject(context, 4, pageId, referrer));
                        }
                        // prePageId becomes the page being left; this branch does not clear
                        // currentPageId.
                        StatHelper.prePageId = pageId;
                        if (Logger.canLog()) {
                            Logger.log(TAG, "onLeave");
                        }
                    }
                }
                return new Bundle();
            }
            case "METHOD_GET_PAGEID": {
                Bundle extras = new Bundle();
                String pageId = StatHelper.currentPageId;
                // A missing current page id is returned as the text "NULL", while
                // METHOD_GET_PRE_PAGEID returns a null prePageId as is.
                if (pageId == null) {
                    pageId = "NULL";
                }
                extras.putString("KEY_RETURN_RESULT", pageId);
                return extras;
            }
            case "METHOD_GET_PRE_PAGEID": {
                Bundle extras = new Bundle();
                extras.putString("KEY_RETURN_RESULT", StatHelper.prePageId);
                return extras;
            }
            case "METHOD_ON_RESUME": {
                if (bundle != null) {
                    String className = bundle.getString("KEY_CLASS_NAME");
                    if (!TextUtils.isEmpty(className)) {
                        // onResume runs only with a non-empty class name, but the log line below
                        // runs either way.
                        StatAgentProxy.onResume(context, className);
                    }
                }
                if (Logger.canLog()) {
                    Logger.log(TAG, "onResume");
                }
                return new Bundle();
            }
            case "METHOD_ON_PAUSE": {
                // Pause needs no arguments, so it runs even when the bundle is null.
                StatAgentProxy.onPause(context);
                if (Logger.canLog()) {
                    Logger.log(TAG, "onPause");
                }
                return new Bundle();
            }

            case "METHOD_GET_M2": {
                Bundle extras = new Bundle();
                String m2 = StatAgentProxy.getM2Id();
                extras.putString("KEY_RETURN_RESULT", m2);
                return extras;
            }

            case "METHOD_GET_STARTUP": {
                Bundle extras = new Bundle();
                // The plugin is looked up by the bundleId argument, not by a bundle key as in
                // METHOD_GET_STARTUP_STRING.
                String startup = StatHelper.getPluginStartup(bundleId);
                int re = -1;
                try {
                    // A null or non-numeric value throws NumberFormatException and leaves -1; for
                    // example, "3" gives 3 and "abc" gives -1.
                    re = Integer.parseInt(startup);
                } catch (NumberFormatException ignored) {
                }
                extras.putInt("KEY_RETURN_RESULT", re);
                return extras;
            }
            case "METHOD_GET_STARTUP_STRING": {
                // A null bundle gets an empty reply with no KEY_RETURN_RESULT at all.
                if (bundle == null) {
                    return new Bundle();
                }
                String pluginName = bundle.getString("KEY_PLUGIN_NAME");
                Bundle extras = new Bundle();
                extras.putString("KEY_RETURN_RESULT", StatHelper.getPluginStartup(pluginName));
                return extras;
            }
            case "METHOD_SET_STARTUP_STRING": {
                if (bundle == null) {
                    return new Bundle();
                }
                String pluginName = bundle.getString("KEY_PLUGIN_NAME");
                String startup = bundle.getString("KEY_STARTUP");
                StatHelper.putPluginStartup(pluginName, startup);
                Bundle extras = new Bundle();
                // The value is read back after storing, so the caller sees what StatHelper now
                // holds.
                extras.putString("KEY_RETURN_RESULT", StatHelper.getPluginStartup(pluginName));
                return extras;
            }
            default: {
                return new Bundle();
            }
        }
    }
}
