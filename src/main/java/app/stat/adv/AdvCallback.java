/*
 * Listener whose callback logs and asks AppActiveManager to upload the app-active record at once.
 */
package app.stat.adv;

import com.qihoo.sdk.report.common.CommonUtil;
import com.qihoo.sdk.report.upload.AppActiveManager;

public final class AdvCallback implements AdvListener {
    public final void onAdvCallback() {
        CommonUtil.logDebug("AppActiveManager", "iAdvService.callBack");
        AppActiveManager.uploadActiveNow();
    }
}
