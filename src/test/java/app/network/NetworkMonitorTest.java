package app.network;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;

import app.host.ipc.NetStatusWrapperImpl;

import com.qihoo360.replugin.RePlugin;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NetworkMonitorTest {

    /** A plugin's callback binder, as the plugin's own stub would decode the call. */
    static class PluginCallback extends Binder {
        final List<String> calls = new ArrayList<>();

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
            // The token must match the one the host writes, or enforceInterface throws.
            data.enforceInterface("com.qihoo360.appstore.export.INetStatusCallbackWrapper");
            String method = data.readString();
            String caller = data.readString();
            // A nonzero int marks a Bundle written after it, the usual Parcelable framing.
            Bundle b = data.readInt() != 0 ? Bundle.CREATOR.createFromParcel(data) : null;
            calls.add(method + " " + caller + " " + b.getBoolean("KEY_ARGS_IS_CONNECTED"));
            reply.writeNoException();
            reply.writeInt(0);
            return true;
        }
    }

    @Test
    public void registeredPluginIsToldOfConnectivityChanges() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The static callback list outlives a test in this sandbox; clearing it makes the
        // registration below the only one.
        NetworkMonitor.dispatcher.callbacks.clear(); // a fresh process's: no plugin added yet
        PluginCallback plugin = new PluginCallback();
        RePlugin.registerBinder("weather", "NetStatusCallback", plugin);
        // The plugin asks the host's NetStatus binder to add it.
        Parcel data = Parcel.obtain();
        data.writeInterfaceToken("com.qihoo360.appstore.export.INetStatusWrapper");
        data.writeString("METHOD_ADD_NET_STATUS_LISTENER");
        data.writeString("weather");
        // Zero marks that no Bundle follows.
        data.writeInt(0);
        new NetStatusWrapperImpl().transact(IBinder.FIRST_CALL_TRANSACTION, data, Parcel.obtain(), 0);

        shadowOf(cm).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Broadcasts are delivered on the main looper; idling runs the receiver before the next
        // network state is set.
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();

        // The caller is "main", the host; one call per broadcast, offline first, then online, in
        // that order.
        assertEquals(List.of("METHOD_ON_NET_CHANGED main false", "METHOD_ON_NET_CHANGED main true"), plugin.calls);
    }
}
