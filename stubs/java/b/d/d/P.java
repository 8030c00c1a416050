// Stand-in for the plugin framework that hosts this app (the host state), which is not fetched: only
// what app.deviceid.IdStore uses.
package b.d.d;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;

public class P {
    public p r = new p();
    public Container q = new Container();

    public static final class Container {
        public Launcher d = new Launcher();
    }

    public static final class Launcher {
        // Starts the plugin's activity in place of the original component.
        public void a(Activity activity, Intent intent, String original, String container, String plugin,
                String target, int process) {
            Intent launch = new Intent(intent);
            launch.setComponent(new ComponentName(plugin, target));
            activity.startActivity(launch);
        }
    }
}
