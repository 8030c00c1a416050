// Stand-in for the plugin framework that hosts this app (the host's plugin process manager), which is not fetched: only
// what app.deviceid.IdStore uses.
package b.d.d;

import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;

import com.qihoo360.loader2.PluginBinderInfo;
import com.qihoo360.replugin.model.PluginInfo;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class H {
    public static final H instance = new H();

    /**
     * The host context that intents are sent through; set by the host.
     */
    public Context context;
    public final Map<String, g> fetchers = new ConcurrentHashMap<>();
    public final Map<IBinder, PluginBinderInfo> binders = new ConcurrentHashMap<>();

    public static H d() {
        return instance;
    }

    // A plugin file that was downloaded: its description, listed in the plugin table by path.
    public PluginInfo d(String path) {
        try {
            PluginInfo info = new PluginInfo(new org.json.JSONObject()
                    .put("name", new File(path).getName()).put("path", path));
            synchronized (L.a) {
                L.a.put(info.getPath(), info);
            }
            return info;
        } catch (org.json.JSONException e) {
            return null;
        }
    }

    public void a(PluginBinderInfo info, Intent intent) throws RemoteException {
        send(intent);
    }

    public void b(PluginBinderInfo info, Intent intent) throws RemoteException {
        send(intent);
    }

    public void send(Intent intent) throws RemoteException {
        if (context == null) {
            throw new RemoteException("no host");
        }
        context.sendBroadcast(intent);
    }

    public g a(String plugin, int process, PluginBinderInfo info) throws RemoteException {
        info.b = process;
        return fetchers.get(plugin);
    }

    // Binders handed out and given back are counted by the binder they wrap.
    public void a(PluginBinderInfo info, IBinder binder) throws RemoteException {
        binders.put(binder, info);
    }

    public void b(PluginBinderInfo info, IBinder binder) throws RemoteException {
        binders.remove(binder);
    }
}
