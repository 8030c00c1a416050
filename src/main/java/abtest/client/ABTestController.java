/*
 * Declares the A/B test operations: setup from a context and config, a listener and custom labels,
 * joining a test, reading the current tests, and forwarding an activity's new-intent data and its
 * pause and resume events.
 */
package abtest.client;

import android.content.Context;
import android.os.Bundle;

import com.qihoo.sdk.report.abtest.ABTestConfig;
import com.qihoo.sdk.report.abtest.ABTestListener;
import com.qihoo.sdk.report.abtest.TestInfo;

/**
 * The A/B test calls that ABTestManager, ABTestSnapshot, ActivityTracker and ABTestProvider make.
 */
public interface ABTestController {

    void init(Context ctx, ABTestConfig config);

    void setListener(ABTestListener listener);

    void setCustomLabels(Bundle labels);

    void joinTest(TestInfo test);

    void onActivityNewIntent(String dataString);

    TestInfo[] getCurrentTests();

    void onActivityPaused();

    void onActivityResumed(Bundle activityInfo);

}
