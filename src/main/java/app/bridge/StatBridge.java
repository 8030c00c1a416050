package app.bridge;

import app.ipc.StatWrapper;

import com.qihoo360.replugin.RePlugin;

/**
 * Reaches the host's stat binder, which the host ("main") publishes to the plugin framework under
 * the name "Stat".
 */
public final class StatBridge {
    /**
     * Holds no state. getStatWrapper fetches the binder again on every call and caches nothing.
     */
    public static final StatBridge instance = new StatBridge();

    /** Null while the host has not published it. */
    public StatWrapper getStatWrapper() {
        return StatWrapper.Stub.asInterface(RePlugin.fetchBinder("main", "Stat"));
    }
}
