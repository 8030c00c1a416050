package host.resources.internal;

import app.ipc.HostWrapper;

import com.qihoo360.replugin.RePlugin;

/**
 * Reaches the host's HostWrapper binder, which the host ("main") publishes to the plugin framework
 * under the name "Host".
 */
public final class HostResources {
    public static final HostResources instance = new HostResources();

    /** Null while the host has not published it. */
    public HostWrapper getHostWrapper() {
        // Fetched again on every call; nothing is cached here.
        return HostWrapper.Stub.asInterface(RePlugin.fetchBinder("main", "Host"));
    }
}
