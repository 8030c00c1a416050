// Stand-in for the plugin framework that hosts this app (a plugin's binder fetcher), which is not fetched: only
// what app.deviceid.IdStore uses.
package b.d.d;

import android.os.IBinder;
import android.os.RemoteException;

public interface g {
    IBinder a(String binderClz, String plugin) throws RemoteException;
}
