package app.stat.adv;

import com.qihoo.sdk.report.common.e;

public final class AdvCallback implements AdvListener {
    /**
     * Every trigger from both services, whether throttled or network-driven, ends up here.
     */
    public final void onAdvCallback() {
        e.a("AppActiveManager", "iAdvService.callBack");
        com.qihoo.sdk.report.a.f.e();
    }
}
