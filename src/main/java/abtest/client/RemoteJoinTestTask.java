/*
 * Sends one TestInfo to the provider as a parcelable under "joinTest" with method "onJoinTest".
 * The join is then handled on the provider side instead of in this client.
 */
package abtest.client;

import android.os.Bundle;

import com.qihoo.sdk.report.abtest.TestInfo;

public final class RemoteJoinTestTask extends com.qihoo.sdk.report.ReportTask {
    public final RemoteAbTestClient client;
    public final TestInfo testInfo;

    public RemoteJoinTestTask(RemoteAbTestClient remoteAbTestClient, TestInfo testInfo) {
        super(false);
        this.client = remoteAbTestClient;
        this.testInfo = testInfo;
    }

    @Override
    public final void execute() throws AbTestException {
        Bundle bundle = new Bundle();
        bundle.putParcelable("joinTest", this.testInfo);
        RemoteAbTestClient.callProvider(this.client, "onJoinTest", bundle);
    }
}
