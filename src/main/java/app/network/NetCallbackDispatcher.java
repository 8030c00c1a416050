/*
 * Holds plugin callbacks keyed by plugin name and sends each one a METHOD_ON_NET_CHANGED call with
 * one shared Bundle carrying KEY_ARGS_IS_CONNECTED. A callback that throws is skipped so the rest
 * are still notified.
 */
package app.network;

import android.os.Bundle;

import app.ipc.NetStatusCallbackWrapper;

import java.util.HashMap;
import java.util.Map;

/**
 * 通知给其他插件
 */
public class NetCallbackDispatcher {
    public Map<String, NetStatusCallbackWrapper> callbacks = new HashMap<>();

    public void notifyNetChanged(boolean isConnect) {
        Bundle b = new Bundle();
        b.putBoolean("KEY_ARGS_IS_CONNECTED", isConnect);
        for (NetStatusCallbackWrapper cb : callbacks.values()) {
            try {
                cb.call("METHOD_ON_NET_CHANGED", "main", b);
            } catch (Throwable ignored) {
            }
        }
    }
}
