// Stand-in for the plugin framework that hosts this app (a plugin's stored state), which is not fetched: only
// what app.deviceid.IdStore uses.
package b.d.d;

import org.json.JSONException;
import org.json.JSONObject;

public final class K {
    public final JSONObject a;

    public K(String json) throws JSONException {
        this.a = new JSONObject(json);
    }
}
