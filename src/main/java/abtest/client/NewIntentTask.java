package abtest.client;

import android.os.Bundle;

public final class NewIntentTask extends com.qihoo.sdk.report.ReportTask {
    public final RemoteAbTestClient client;
    public final String dataString;

    public NewIntentTask(RemoteAbTestClient remoteAbTestClient, String dataString) {
        super(false);
        this.client = remoteAbTestClient;
        this.dataString = dataString;
    }

    @Override
    public final void execute() throws AbTestException {
        Bundle bundle = new Bundle();
        // Sent under "dataString", the same key that the local client's onActivityResumed reads
        // and passes to ClientSelector.
        bundle.putString("dataString", this.dataString);
        RemoteAbTestClient.callProvider(this.client, "onActivityNewIntent", bundle);
    }
}
