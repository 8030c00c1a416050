// Stand-in for the plugin framework that hosts this app (the wrapper of a relaunched activity's intent), which is not fetched: only
// what app.deviceid.IdStore uses.
package b.d.d;

import android.content.Intent;

public final class v {
    public final Intent a;

    public v(Intent intent) {
        this.a = intent;
    }

    public String a(String key) {
        return a.getStringExtra(key);
    }

    public int a(String key, int defaultValue) {
        return a.getIntExtra(key, defaultValue);
    }

    public void a(int counter) {
        a.putExtra("counter:", counter);
    }
}
