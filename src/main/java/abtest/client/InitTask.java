package abtest.client;

import android.net.Uri;
import android.os.Bundle;

import com.qihoo.sdk.report.QHConfig;
import com.qihoo.sdk.report.abtest.ABTestConfig;

public final class InitTask extends com.qihoo.sdk.report.ReportTask {
    public final RemoteAbTestClient client;
    public final ABTestConfig config;

    public InitTask(RemoteAbTestClient remoteAbTestClient, ABTestConfig aBTestConfig) {
        super(false);
        this.client = remoteAbTestClient;
        this.config = aBTestConfig;
    }

    @Override
    public final void execute() throws AbTestException {
        // This step must come first, because callProvider reads providerUri and providerUri stays
        // null until it is set here.
        RemoteAbTestClient.setProviderUri(this.client, Uri.parse("content://" + QHConfig.abTestAuthorityPrefix + this.config.appKey));
        Bundle bundle = new Bundle(InitTask.class.getClassLoader());
        bundle.putParcelable("key_config", this.config);
        RemoteAbTestClient.callProvider(this.client, "METHOD_INIT", bundle);
    }
}
