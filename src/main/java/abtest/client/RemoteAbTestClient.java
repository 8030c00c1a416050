/*
 * Sends the A/B test calls, apart from listener registration, to a content provider chosen by app
 * key. Each call is wrapped in a task on one static executor. InitTask must run first because it
 * sets providerUri. Each task then reaches the provider through callProvider, which adds the app
 * key and turns a failure reported by the provider into an AbTestException. Only getCurrentTests
 * waits for a reply, and it waits at most three seconds.
 */
package abtest.client;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import com.qihoo.sdk.report.abtest.ABTestConfig;
import com.qihoo.sdk.report.abtest.ABTestListener;
import com.qihoo.sdk.report.abtest.TestInfo;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * ContentResolver.call, which callProvider uses, is available from API level 11.
 */
@TargetApi(11)
public final class RemoteAbTestClient implements ABTestController {
    public Context context;
    public String appKey = null;
    /**
     * This executor is static and shared by all instances. init replaces it with the result of
     * ExecutorFactory.wrap.
     */
    public static ExecutorService executor = Executors.newSingleThreadExecutor();
    public Uri providerUri = null;

    public static Uri setProviderUri(RemoteAbTestClient remoteAbTestClient, Uri uri) {
        remoteAbTestClient.providerUri = uri;
        return uri;
    }

    @Override
    public final void joinTest(TestInfo testInfo) {
        // This method and the other task-queuing methods return right away without waiting for the
        // provider.
        executor.execute(new RemoteJoinTestTask(this, testInfo));
    }

    @Override
    public final void onActivityPaused() {
        executor.execute(new ActivityPausedTask(this));
    }

    @Override
    public final void onActivityNewIntent(String dataString) {
        executor.execute(new NewIntentTask(this, dataString));
    }

    /**
     * Registration with UpdateNotifier happens under this.appKey, so init sets the key before
     * calling this. A null listener is registered as null, with no wrapper.
     */
    public final void bindListener(ABTestListener listener) {
        if (listener != null) {
            listener = new AbTestUpdateListener(this.context, this.appKey, true, false, listener);
        }
        UpdateNotifier.instance.registerListener(this.appKey, listener);
    }

    @Override
    public final void init(Context context, ABTestConfig abTestConfig) {
        try {
            this.context = context;
            this.appKey = abTestConfig.appKey;
            com.qihoo.sdk.report.executor.ExecutorFactory.init(context);
            // The field is replaced by the wrapped executor, and every later task, including
            // InitTask below, goes through the wrapper.
            executor = com.qihoo.sdk.report.executor.ExecutorFactory.wrap(executor);
            bindListener(abTestConfig.listener);
            executor.execute(new InitTask(this, abTestConfig));
        } catch (Throwable th) {
            com.qihoo.sdk.report.abtest.ABTestLog.error("init", th);
        }
    }

    @Override
    public final void setCustomLabels(Bundle bundle) {
        executor.execute(new SetCustomLabelsTask(this, bundle));
    }

    @Override
    public final void onActivityResumed(Bundle bundle) {
        executor.execute(new ActivityResumedTask(this, bundle));
    }

    @Override
    public final TestInfo[] getCurrentTests() {
        try {
            // A timeout, an interruption or a task failure returns null. GetCurrentTestsTask also
            // returns null on its own errors.
            return (TestInfo[]) executor.submit(new GetCurrentTestsTask(this)).get(3L, TimeUnit.SECONDS);
        } catch (Throwable th) {
            com.qihoo.sdk.report.abtest.ABTestLog.error("getCurrentTests", th);
            return null;
        }
    }

    @Override
    public final void setListener(ABTestListener aBTestListener) {
        bindListener(aBTestListener);
    }

    /**
     * Needs context and providerUri to be set. The caller's bundle is changed by adding
     * "key_appkey", and a null reply from the provider is passed back as null.
     */
    public static Bundle callProvider(RemoteAbTestClient remoteAbTestClient, String method, Bundle bundle) throws AbTestException {
        com.qihoo.sdk.report.abtest.ABTestLog.debug(String.format("client call method:%s", method));
        bundle.putString("key_appkey", remoteAbTestClient.appKey);
        Bundle call = remoteAbTestClient.context.getContentResolver().call(remoteAbTestClient.providerUri, method, null, bundle);
        if (call == null) {
            return null;
        }
        // The class loader is set before "ex" is read, so that the serialized throwable can be
        // restored.
        call.setClassLoader(RemoteAbTestClient.class.getClassLoader());
        // the provider reports its failure as a serialized throwable
        Throwable th = (Throwable) call.getSerializable("ex");
        if (th != null) {
            throw new AbTestException(th);
        }
        return call;
    }
}
