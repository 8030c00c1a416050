/*
 * Forwards an activity pause to the provider as method "onActivityPaused", sending an empty bundle
 * to which callProvider adds only the app key.
 */
package abtest.client;

import android.os.Bundle;

public final class ActivityPausedTask extends com.qihoo.sdk.report.ReportTask {
    public final RemoteAbTestClient client;

    public ActivityPausedTask(RemoteAbTestClient remoteAbTestClient) {
        super(false);
        this.client = remoteAbTestClient;
    }

    @Override
    public final void execute() throws AbTestException {
        RemoteAbTestClient.callProvider(this.client, "onActivityPaused", new Bundle());
    }
}
