// Stand-in for the plugin framework that hosts this app (the supported ABI lists), which is not fetched: only
// what app.deviceid.IdStore uses.
package b.d.d;

import android.os.Build;

public final class b_2 {
    public static final String[] b = Build.SUPPORTED_32_BIT_ABIS.clone();
    public static final String[] c = Build.SUPPORTED_64_BIT_ABIS.clone();
}
