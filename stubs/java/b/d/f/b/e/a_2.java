// Stand-in for the plugin framework that hosts this app (the delivery of a broadcast to a plugin's receiver), which is not fetched: only
// what app.deviceid.IdStore uses.
package b.d.f.b.e;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class a_2 implements Runnable {
    public final String receiverClass;
    public final BroadcastReceiver receiver;
    public final Context context;
    public final Intent intent;

    public a_2(String receiverClass, BroadcastReceiver receiver, Context context, Intent intent) {
        this.receiverClass = receiverClass;
        this.receiver = receiver;
        this.context = context;
        this.intent = intent;
    }

    @Override
    public void run() {
        receiver.onReceive(context, intent);
    }
}
