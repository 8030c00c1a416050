/*
 * Static shortcuts over the network state cached in NetUtils.
 */
package app.util.network;

import android.net.NetworkInfo;

public class NetworkUtils {

    public static NetworkInfo getNetworkInfo(boolean refresh) {
        return NetUtils.getNetworkInfo(refresh);
    }

    /**
     * Treats a missing NetworkInfo as disconnected; with refresh false the cached value is used,
     * and a query runs only when nothing is cached.
     */
    public static boolean isNetworkConnected(boolean refresh) {
        NetworkInfo networkInfo = NetUtils.getNetworkInfo(refresh);
        if (networkInfo != null && networkInfo.isConnected()) {
            return true;
        }
        return false;
    }
}
