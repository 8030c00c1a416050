package abtest.client;

import android.os.Bundle;

import com.qihoo.sdk.report.abtest.TestInfo;

import java.util.concurrent.Callable;

/**
 * A Callable, so that getTests can wait for the result with a timeout.
 */
public final class GetCurrentTestsTask implements Callable<TestInfo[]> {
    public final RemoteAbTestClient client;

    public GetCurrentTestsTask(RemoteAbTestClient remoteAbTestClient) {
        this.client = remoteAbTestClient;
    }

    @Override
    public final TestInfo[] call() {
        Bundle bundle = new Bundle(GetCurrentTestsTask.class.getClassLoader());
        TestInfo[] tests = null;
        try {
            Bundle callProvider = RemoteAbTestClient.callProvider(this.client, "METHOD_GET_CURRENTTESTS", bundle);
            if (callProvider != null) {
                // The class loader is set before reading, so the parcelables in "ret" can be
                // unmarshalled.
                callProvider.setClassLoader(getClass().getClassLoader());
                tests = com.qihoo.sdk.report.abtest.ABTestUtils.toTestInfoArray(callProvider.getParcelableArray("ret"));
            }
            return tests;
        } catch (Throwable th) {
            com.qihoo.sdk.report.abtest.ABTestLog.error("getCurrentTests", th);
            return null;
        }
    }
}
