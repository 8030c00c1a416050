/*
 * Passes custom labels to the provider with method "METHOD_SET_CUSTOMLABELS". The caller's bundle
 * is nested under "key_CustomLabels" in a new bundle, so the app key that callProvider adds goes
 * into the outer bundle.
 */
package abtest.client;

import android.os.Bundle;

public final class SetCustomLabelsTask extends com.qihoo.sdk.report.ReportTask {
    public final RemoteAbTestClient client;
    public final Bundle labels;

    public SetCustomLabelsTask(RemoteAbTestClient remoteAbTestClient, Bundle bundle) {
        super(false);
        this.client = remoteAbTestClient;
        this.labels = bundle;
    }

    @Override
    public final void execute() throws AbTestException {
        Bundle bundle = new Bundle(SetCustomLabelsTask.class.getClassLoader());
        bundle.putBundle("key_CustomLabels", this.labels);
        RemoteAbTestClient.callProvider(this.client, "METHOD_SET_CUSTOMLABELS", bundle);
    }
}
