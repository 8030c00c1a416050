package abtest.client;

import android.os.Bundle;

public final class ActivityPausedTask extends com.qihoo.sdk.report.b_2 {
    public final RemoteAbTestClient client;

    public ActivityPausedTask(RemoteAbTestClient remoteAbTestClient) {
        super(false);
        this.client = remoteAbTestClient;
    }

    @Override
    public final void a() throws AbTestException {
        // A fresh bundle is needed because callProvider writes the app key into it.
        RemoteAbTestClient.callProvider(this.client, "onActivityPaused", new Bundle());
    }
}
