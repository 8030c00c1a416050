// Stand-in for the plugin framework that hosts this app (a fetched binder), which is not fetched: only
// what app.deviceid.IdStore uses.
package b.d.d;

import android.os.IBinder;

public final class k {
    public final String binderClz;
    public final String plugin;
    public final int a;
    public final IBinder b;

    public k(String binderClz, String plugin, int process, IBinder binder) {
        this.binderClz = binderClz;
        this.plugin = plugin;
        this.a = process;
        this.b = binder;
    }
}
