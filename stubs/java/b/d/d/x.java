// Stand-in for the plugin framework that hosts this app (the plugin process check), which is not fetched: only
// what app.deviceid.IdStore uses.
package b.d.d;

public final class x {
    // -1 and -2 name the UI and persistent processes, as in IdStore.resolvePluginType; the others
    // count up from 0.
    public static boolean b(int process) {
        return process >= -2;
    }
}
