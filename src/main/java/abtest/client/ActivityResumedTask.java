/*
 * Forwards an activity resume to the provider as "onActivityResumed". It sends the caller's bundle
 * itself, which callProvider changes by adding "key_appkey" before the call.
 */
package abtest.client;

import android.os.Bundle;

public final class ActivityResumedTask extends com.qihoo.sdk.report.ReportTask {
    public final RemoteAbTestClient client;
    public final Bundle extras;

    public ActivityResumedTask(RemoteAbTestClient remoteAbTestClient, Bundle bundle) {
        super(false);
        this.client = remoteAbTestClient;
        this.extras = bundle;
    }

    @Override
    public final void execute() throws AbTestException {
        RemoteAbTestClient.callProvider(this.client, "onActivityResumed", this.extras);
    }
}
