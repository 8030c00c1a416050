/*
 * Restarts the shared UploadTimer with the configured sleep interval on every connectivity change.
 * Screen-on and screen-off events are ignored.
 */
package app.report.service;

import com.qihoo.sdk.report.common.BroadcastManager;
import com.qihoo.sdk.report.common.CommonUtil;
import com.qihoo.sdk.report.common.GlobalConfig;
import com.qihoo.sdk.report.network.NetworkService;
import com.qihoo.sdk.report.timer.UploadTimer;

/*
 * 网络状态监听
 */
public final class NetworkChangeListener implements BroadcastManager.StateListener {

    public final NetworkService service;

    public NetworkChangeListener(NetworkService service) {
        this.service = service;
    }

    @Override
    public final void onConnectivityChanged(boolean connected, int networkType) {
        CommonUtil.logDebug("NetworkService", "当前网络名称：" + String.valueOf(networkType));
        // The restart interval comes from config, not from connected or networkType; networkType
        // is only logged.
        long reportToSleepTimes = GlobalConfig.getReportToSleepTimes(service);
        UploadTimer.getInstance(service).start(reportToSleepTimes);
    }

    @Override
    public final void onScreenOff() {
    }

    @Override
    public final void onScreenOn(boolean connected, int networkType) {
    }
}
