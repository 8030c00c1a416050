// Stand-in for an outside helper kept under its obfuscated name (a check helper), which the tree does
// not hold: only what app.deviceid.IdStore uses.
package b.c.f;

import android.util.Log;

public final class g {
    // A failed check is logged with where it happened; the caller goes on.
    public static void a(boolean condition) {
        if (!condition) {
            Log.w("check", "check failed", new IllegalStateException());
        }
    }
}
