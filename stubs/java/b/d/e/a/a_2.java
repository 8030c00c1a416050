// Stand-in for the plugin framework that hosts this app (the main-thread handler), which is not fetched: only
// what app.deviceid.IdStore uses.
package b.d.e.a;

import android.os.Handler;
import android.os.Looper;

public final class a_2 {
    public static final Handler a = new Handler(Looper.getMainLooper());
}
