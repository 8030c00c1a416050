// Stand-in for the plugin framework that hosts this app (the built-in plugin list), which is not fetched: only
// what app.deviceid.IdStore uses.
package b.d.d;

import com.qihoo360.replugin.model.PluginInfo;

import java.util.HashMap;
import java.util.Map;

public final class c_2 {
    public final Map<String, PluginInfo> a = new HashMap<>();
    public final Map<String, PluginInfo> e = new HashMap<>();

    public void a(Map<String, PluginInfo> map, PluginInfo info, boolean replace) {
        if (replace || !map.containsKey(info.getPath())) {
            map.put(info.getPath(), info);
        }
    }
}
