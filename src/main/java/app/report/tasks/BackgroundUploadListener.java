package app.report.tasks;

import com.qihoo.sdk.report.QHConfig;
import com.qihoo.sdk.report.common.BroadcastManager;
import com.qihoo.sdk.report.timer.UploadTimer;

/*
 * 未开启后台上报时，延迟停止上报定时器
 */
public final class BackgroundUploadListener implements BroadcastManager.StateListener {

    public final UploadTimer timer;

    public BackgroundUploadListener(UploadTimer timer) {
        this.timer = timer;
    }

    @Override
    public final void onConnectivityChanged(boolean connected, int networkType) {
    }

    @Override
    public final void onScreenOff() {
        // Only when background upload is off. Each screen-off starts its own thread, so repeated
        // events each schedule a stop.
        if (!QHConfig.isEnabledBackgroundUpload()) {
            new Thread(new DelayedStopTask(this)).start();
        }
    }

    @Override
    public final void onScreenOn(boolean connected, int networkType) {
    }
}
