/*
 * Asks the provider for its current tests and turns the reply's "ret" parcelable array into
 * TestInfo objects. It returns null when the provider gives no reply or when any step throws,
 * including an AbTestException that carries the provider's own failure.
 */
package abtest.client;

import android.os.Bundle;

import com.qihoo.sdk.report.abtest.TestInfo;

import java.util.concurrent.Callable;

/**
 * A Callable, so that RemoteAbTestClient.getCurrentTests can wait for the result with a timeout.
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
            Bundle reply = RemoteAbTestClient.callProvider(this.client, "METHOD_GET_CURRENTTESTS", bundle);
            if (reply != null) {
                // The class loader must be set before reading parcelables, so that TestInfo
                // entries can be unparceled.
                reply.setClassLoader(getClass().getClassLoader());
                tests = com.qihoo.sdk.report.abtest.ABTestUtils.toTestInfoArray(reply.getParcelableArray("ret"));
            }
            return tests;
        } catch (Throwable th) {
            com.qihoo.sdk.report.abtest.ABTestLog.error("getCurrentTests", th);
            return null;
        }
    }
}
