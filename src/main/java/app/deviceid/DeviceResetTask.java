/*
 * Refreshes the device id through QHDevice.refreshDeviceId only when action equals
 * QHDevice.IDT_DM1. Any throwable is logged and never reaches the thread running the task.
 */
package app.deviceid;

import android.content.Context;

import com.qihoo.sdk.qhdeviceid.QHDevice;

public final class DeviceResetTask implements Runnable {
    public final int action;
    public final Context context;

    @Override
    public void run() {
        try {
            if (action == QHDevice.IDT_DM1) {
                QHDevice.refreshDeviceId(context);
            }
        } catch (Throwable e) {
            DeviceIdProvider.logError("QHDevice", "reset", e);
        }

    }

    public DeviceResetTask(int action, Context context) {
        this.action = action;
        this.context = context;
    }
}
