/*
 * Links the UploadTimer's stop event back to the service that ServiceInitTask set up, so stopping
 * the timer can also end that service.
 */
package app.report.service;

import com.qihoo.sdk.report.network.NetworkService;
import com.qihoo.sdk.report.timer.UploadTimer;

public final class StopServiceListener implements UploadTimer.OnStopListener {

    public final ServiceInitTask owner;

    public StopServiceListener(ServiceInitTask owner) {
        this.owner = owner;
    }

    @Override
    public final void onStopped() {
        // The service stops itself only while NetworkService.isDestroyed reports false.
        if (!NetworkService.isDestroyed(this.owner.service)) {
            this.owner.service.stopSelf();
        }
    }
}
