/*
 * One-shot broadcast receiver. On its first broadcast it starts the stats SDK for the given App,
 * takes the app out of safe mode, and then unregisters itself from the App so later broadcasts do
 * nothing.
 */
package app.lifecycle;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import stat.proxy.StatAgentProxy;

import com.qihoo.appstore.lite.App;

public final class AppExitReceiver extends BroadcastReceiver {

    public final App app;

    public AppExitReceiver(App app){
        this.app = app;
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        // init sdk.
        StatAgentProxy.initSdkWithoutSafeMode(app);

        App.leaveSafeMode(app);

        app.unregisterReceiver(this);
    }
}
