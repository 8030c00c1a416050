package app.core.tools.net;

import android.text.TextUtils;

import app.util.network.NetStatType;

/**
 * Stat types of 2G and 3G links: 2 and 4 for a direct link, 3 and 5 when an APN proxy is set (a WAP
 * access point).
 */
public class MobileNetTypes {

    public static NetStatType from2G(String proxyHost, int proxyPort, int subtype) {
        return new NetStatType(isWap(proxyHost, proxyPort) ? 3 : 2, proxyHost, proxyPort, subtype);
    }

    public static NetStatType from3G(String proxyHost, int proxyPort, int subtype) {
        return new NetStatType(isWap(proxyHost, proxyPort) ? 5 : 4, proxyHost, proxyPort, subtype);
    }

    /**
     * A proxy counts only with a non-empty host and a positive port. For example, a host with port
     * 0 gives the direct type.
     */
    private static boolean isWap(String proxyHost, int proxyPort) {
        return !TextUtils.isEmpty(proxyHost) && proxyPort > 0;
    }
}
