/*
 * Keeps one process-wide cached NetworkInfo for the active network, refreshed from
 * ConnectivityManager on demand, plus a lazily created singleton that holds the registered
 * observers. Loading the class forces a first query, so ContextHolder.appContext should be set
 * before then. On each broadcast the receiver forces a refresh, then passes the new connected flag
 * to every observer in the singleton's map.
 */
package app.util.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import app.util.ContextHolder;
import app.util.Logger;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class NetUtils {
    public interface NetworkObserver {
        void onNetChanged(boolean isConnected);
    }

    /** Registered by the app for CONNECTIVITY_ACTION: refreshes networkInfo and tells every observer. */
    public static final class ConnectivityReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Forcing the refresh updates the shared cache before observers run, so their own
            // reads see the new state.
            boolean isConnected = NetworkUtils.isNetworkConnected(true);
            for (NetworkObserver observer : getInstance().observers.keySet()) {
                observer.onNetChanged(isConnected);
            }
        }
    }

    public static NetworkInfo networkInfo;
    /**
     * Only the keys are used here; the concurrent map lets observers be added or removed while a
     * broadcast iterates over it.
     */
    public final Map<NetworkObserver, String> observers;

    static {
        networkInfo = NetworkUtils.getNetworkInfo(true);
    }

    public NetUtils(DummyArg arg) {
        super();
        this.observers = new ConcurrentHashMap<NetworkObserver, String>();
    }

    public static NetUtils getInstance() {
        return InstanceHolder.INSTANCE;
    }

    // Returns the cached active network, querying it again when none is cached or when forced.
    public static NetworkInfo getNetworkInfo(boolean forced) {
        if (NetUtils.networkInfo == null || forced) {
            // If the lookup throws, the previous cached value stays in place and is returned.
            try {
                ConnectivityManager manager = (ConnectivityManager) ContextHolder.appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
                // This can set the cache to null when no network is active; the next call then
                // queries again even when not forced.
                NetUtils.networkInfo = manager.getActiveNetworkInfo();
            } catch (NullPointerException e) {
                if (Logger.isDebug()) {
                    Logger.logError("NetworkMonitor", "getNetworkInfo", e);
                }
            }

            if (Logger.isDebug() && NetUtils.networkInfo != null) {
                Logger.log("NetworkMonitor", "getNetworkInfo " + NetUtils.networkInfo.isConnected() + " " + NetUtils.networkInfo.getType() + " " + NetUtils.networkInfo.getSubtype() + " " + NetUtils.networkInfo.getTypeName() + " " + NetUtils.networkInfo.getSubtypeName() + NetUtils.networkInfo.getState() + NetUtils.networkInfo.getReason() + " " + NetUtils.networkInfo.toString());
            }
        }
        return NetUtils.networkInfo;
    }

    private static class InstanceHolder {
        public static final NetUtils INSTANCE;

        static {
            // Built on the first getInstance call; JVM class initialization makes this creation
            // happen once across threads. The DummyArg is not read.
            INSTANCE = new NetUtils(null);
        }

        private InstanceHolder() {
            super();
        }
    }

}
