/*
 * Relays connectivity changes from NetUtils to plugins. The static initializer registers the
 * single instance as a NetUtils observer and pushes the current state at once. Each later
 * onNetChanged forwards through the shared dispatcher. Plugins join by name through
 * registerCallback, which fetches their NetStatusCallback binder and caches the wrapper, and leave
 * through unregisterCallback.
 */
package app.network;

import android.os.IBinder;

import app.ipc.NetStatusCallbackWrapper;
import app.util.Logger;
import app.util.network.NetUtils;
import app.util.network.NetworkUtils;

import com.qihoo360.replugin.RePlugin;

// 监听网络切换，通知给各插件
public final class NetworkMonitor implements NetUtils.NetworkObserver {
    public static final NetworkMonitor instance = new NetworkMonitor();

    public static final NetCallbackDispatcher dispatcher = new NetCallbackDispatcher();

    static {
        NetUtils netUtils = NetUtils.getInstance();
        // Checks that this instance has not already been added as an observer.
        Logger.assertTrue(!netUtils.observers.containsKey(instance));
        netUtils.observers.put(instance, "NetworkMonitor");
        // Sends the current connection state once, at class initialization, through the same path
        // later changes take.
        instance.onNetChanged(NetworkUtils.isNetworkConnected(true));
    }

    @Override
    public void onNetChanged(boolean isConnected) {
        dispatcher.notifyNetChanged(isConnected);
    }

    public final void registerCallback(String pluginName) {
        NetStatusCallbackWrapper callback = dispatcher.callbacks.get(pluginName);
        // A plugin already in the map is not fetched again. A missing binder or a thrown error
        // stores nothing, so a later call tries again.
        if (callback == null) {
            try {
                IBinder binder = RePlugin.fetchBinder(pluginName, "NetStatusCallback");
                if (binder != null) {
                    callback = NetStatusCallbackWrapper.Stub.asInterface(binder);
                    if (callback != null) {
                        dispatcher.callbacks.put(pluginName, callback);
                    }
                }
            } catch (Throwable ignored) {
            }
        }
    }

    public final void unregisterCallback(String pluginName) {
        dispatcher.callbacks.remove(pluginName);
    }
}
