// Stand-in for the plugin framework that hosts this app (the plugin table), which is not fetched: only
// what app.deviceid.IdStore uses.
package b.d.d;

import com.qihoo360.replugin.model.PluginInfo;

import java.util.HashMap;
import java.util.Map;

public final class L {
    public static final Map<String, PluginInfo> a = new HashMap<>();
}
