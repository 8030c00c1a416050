// Stand-in for the plugin framework that hosts this app (the plugin process table), which is not fetched: only
// what app.deviceid.IdStore uses.
package b.d.f.b.c;

import java.util.HashMap;
import java.util.Map;

public final class a_2 {
    /**
     * Plugin type by process suffix.
     */
    public static final Map<String, Integer> a = new HashMap<>();

    // "com.app:p1" gives "p1"; a name without ':' is its own suffix.
    public static String a(String processName) {
        return processName.substring(processName.lastIndexOf(':') + 1);
    }
}
