package app.core.support.network;

/**
 * The network setting that plugins see on Wi-Fi or Ethernet: METHOD_GET_NET_TYPE answers 4 while
 * it is on (the default) and 3 while it is off.
 */
public class NetSettings {
    /**
     * Static, so one value applies to every caller in the process.
     */
    public static boolean enabled = true;

    public static boolean isEnabled() {
        return enabled;
    }
}
