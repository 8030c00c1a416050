// Stand-in for the plugin framework that hosts this app (the process ABI check), which is not fetched: only
// what app.deviceid.IdStore uses.
package b.d.d;

public final class Y {
    public static boolean b() {
        return android.os.Process.is64Bit();
    }
}
