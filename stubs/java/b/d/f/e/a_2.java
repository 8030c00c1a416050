// Stand-in for the plugin framework that hosts this app (the process names), which is not fetched: only
// what app.deviceid.IdStore uses.
package b.d.f.e;

public final class a_2 {
    /**
     * Part of the persistent process's name.
     */
    public static String c = ":persistent";
}
