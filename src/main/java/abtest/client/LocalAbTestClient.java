/*
 * Runs the A/B test logic inside the caller's own process. init stores the config and wraps the
 * listener, creates the AbTestManager, and may queue a control-settings fetch. It then saves
 * custom labels, asks the manager to update tests, and registers with BroadcastManager. Later
 * calls share the manager and its static screen and context fields. setCustomLabels repeats the
 * label save and update, onActivityResumed stores screen metrics, and getCurrentTests rebuilds
 * TestInfo objects from the cached JSON kept under the manager's prefs name. Most methods expect
 * init to have run, since they use context, config or manager.
 */
package abtest.client;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.qihoo.sdk.report.QHConfig;
import com.qihoo.sdk.report.abtest.ABTestConfig;
import com.qihoo.sdk.report.abtest.ABTestListener;
import com.qihoo.sdk.report.abtest.TestInfo;

import app.deviceid.IdStore;

import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class LocalAbTestClient implements ABTestController {
    public Context context;
    /**
     * Volatile, so a replacement made on one thread is visible to other threads that read this
     * field.
     */
    public volatile ABTestListener listener;
    public AbTestManager manager;
    public String appKey = null;
    public ABTestConfig config = null;
    /**
     * Built when the client is constructed and handed to BroadcastManager during init.
     */
    public com.qihoo.sdk.report.common.BroadcastManager.StateListener callback = new NetworkListener(this);

    @Override
    public final void joinTest(TestInfo testInfo) {
        // The join is queued on the shared TaskExecutor, and this call returns without waiting.
        com.qihoo.sdk.report.upload.TaskExecutor.getExecutor(this.context).execute(new JoinTestTask(this, testInfo));
    }

    /**
     * The local client does nothing when an activity pauses.
     */
    @Override
    public final void onActivityPaused() {
    }

    @Override
    public final void onActivityNewIntent(String dataString) {
        // The data string goes to ClientSelector, which decides how it is handled.
        // onActivityResumed sends its "dataString" value down the same path.
        ClientSelector.parse(dataString).handle(this.context, this);
    }

    /**
     * A non-null listener is wrapped in AbTestUpdateListener with the config's app key and
     * multi-process flag, so it needs this.config to be set. A null listener is stored as is,
     * which clears the field.
     */
    public final void bindListener(ABTestListener listener) {
        if (listener != null) {
            listener = new AbTestUpdateListener(this.context, this.config.appKey, this.config.enableMultiProcess, this.config.enableMultiProcess, listener);
        }
        this.listener = listener;
    }

    @Override
    public final void init(Context context, ABTestConfig abTestConfig) {
        com.qihoo.sdk.report.abtest.ABTestLog.debug("init: abTestConfig: " + abTestConfig);
        try {
            // Order matters here: bindListener reads this.config and AbTestManager receives
            // this.appKey, so both are assigned before they are used.
            this.context = context;
            this.config = abTestConfig;
            bindListener(abTestConfig.listener);
            this.appKey = abTestConfig.appKey;
            this.manager = new AbTestManager(context, this.appKey, this);
            // Without extras the start time stays 0, and no beta URL or refresh flag is stored.
            long startTime = 0;
            if (abTestConfig.extras != null) {
                startTime = abTestConfig.extras.getLong("$start_time");
                String betaUpdateUrl = (String) abTestConfig.extras.get("beta_update_test");
                abTestConfig.extras.get("beta_track_test");
                abTestConfig.extras.get("beta_control_test");
                // A non-empty beta URL replaces the global test URL, which updateTestNow receives
                // further down.
                if (!TextUtils.isEmpty(betaUpdateUrl)) {
                    com.qihoo.sdk.report.common.GlobalConfig.abTestUrl = betaUpdateUrl;
                }
                // A missing flag is stored as false. getCurrentTests reads the flag from
                // config.extras, not from this stored copy.
                IdStore.putSharedValue(context, this.appKey, "disableTestRefresh", Boolean.valueOf(abTestConfig.extras.getBoolean("disableTestRefresh")));
            }
            // Captured before the control check and the test update, then passed to enqueueTimed
            // after startTime.
            long currentTimeMillis = System.currentTimeMillis();
            AbTestManager abTestManager = this.manager;
            // Manual mode and safe mode each skip the control refresh and only log.
            if (QHConfig.isManualMode(AbTestManager.appContext)) {
                com.qihoo.sdk.report.abtest.ABTestLog.debug("updateControl now is manualMode");
            } else if (QHConfig.isSafeModel(AbTestManager.appContext)) {
                com.qihoo.sdk.report.abtest.ABTestLog.debug("updateControl now is safeMode");
            } else {
                // Refresh the control settings once the configured interval (in hours) has passed
                Context appContext = AbTestManager.appContext;
                long lastControlUpdate = IdStore.getSharedLong(appContext, abTestManager.prefsName, "lastControlUpdate", 0L);
                long elapsedSeconds = (System.currentTimeMillis() - lastControlUpdate) / 1000L;
                com.qihoo.sdk.report.abtest.ABTestLog.debug("update Control \u66f4\u65b0\u95f4\u9694\u4e3a:" + elapsedSeconds + "\u79d2");
                // The interval is stored in hours with a default of 24, so the threshold is 24 ×
                // 3600 = 86400 seconds. With no stored lastControlUpdate, the elapsed time counts
                // from 0 and the fetch is queued.
                if (elapsedSeconds >= IdStore.getSharedLong(AbTestManager.appContext, abTestManager.prefsName, "controlInterval", 24L) * 3600L) {
                    AbTestControlFetchTask updateControlTask = new AbTestControlFetchTask(abTestManager, appContext);
                    com.qihoo.sdk.report.upload.TaskExecutor.getExecutor(appContext).execute(updateControlTask);
                }
            }
            // Labels are read before and after saving. Equal strings tell updateTestNow that the
            // labels did not change. With null customLabels, both reads match.
            String labelsBefore = IdStore.getSharedString(context, this.appKey, "cachedCustomLabels", "");
            if (abTestConfig.customLabels != null) {
                this.manager.saveCustomLabels(abTestConfig.customLabels);
            }
            String labelsAfter = IdStore.getSharedString(context, this.appKey, "cachedCustomLabels", "");
            // The third argument is true only when both label reads are non-null and equal.
            this.manager.updateTestNow(com.qihoo.sdk.report.common.GlobalConfig.abTestUrl, abTestConfig, labelsBefore != null && labelsAfter != null ? labelsBefore.equals(labelsAfter) : false);
            // The receiver is registered on the application context before the callback is added
            // as a listener.
            com.qihoo.sdk.report.common.BroadcastManager.registerReceiver(context.getApplicationContext());
            com.qihoo.sdk.report.common.BroadcastManager.addListener(context, this.callback);
            com.qihoo.sdk.report.abtest.ABTestUtils.enqueueTimed(context, this.appKey, startTime, currentTimeMillis);
            // Tests were joined but the completion flag was never set: notify the listener again
            AbTestManager currentManager = this.manager;
            // The completion flag defaults to true. Only a stored false, together with a
            // configured listener, triggers the extra onTestsUpdated call.
            if (!IdStore.getSharedBoolean(AbTestManager.appContext, currentManager.client.config.appKey, "KEY_ABTEST_UPDATE_IS_COMPLETED", true) && currentManager.client.config.listener != null) {
                com.qihoo.sdk.report.abtest.ABTestLog.debug("is have join test but not set flag success");
                currentManager.client.listener.onTestsUpdated();
            }
        } catch (Throwable th) {
            // A failure at any step skips the rest of init. For example, a throw before the
            // manager exists leaves manager null, and setCustomLabels and getCurrentTests then
            // only log an error.
            com.qihoo.sdk.report.abtest.ABTestLog.error("init", th);
        }
    }

    @Override
    public final void setCustomLabels(Bundle bundle) {
        try {
            com.qihoo.sdk.report.abtest.ABTestLog.debug("setCustomLabels");
            String labelsBefore = IdStore.getSharedString(this.context, this.appKey, "cachedCustomLabels", "");
            this.manager.saveCustomLabels(bundle);
            String labelsAfter = IdStore.getSharedString(this.context, this.appKey, "cachedCustomLabels", "");
            this.manager.updateTestNow(com.qihoo.sdk.report.common.GlobalConfig.abTestUrl, this.config, labelsBefore != null && labelsAfter != null ? labelsBefore.equals(labelsAfter) : false);
        } catch (Throwable th) {
            com.qihoo.sdk.report.abtest.ABTestLog.error("setCustomLabels", th);
        }
    }

    @Override
    public final void onActivityResumed(Bundle bundle) {
        ScreenMetrics screenMetrics;
        // A null bundle gives density 0 and no data string, so nothing is stored and nothing is
        // handled.
        if (bundle == null) {
            screenMetrics = new ScreenMetrics();
        } else {
            screenMetrics = new ScreenMetrics();
            screenMetrics.dataString = bundle.getString("dataString");
            screenMetrics.density = bundle.getFloat("density");
            screenMetrics.width = bundle.getInt("screenWidth");
            screenMetrics.height = bundle.getInt("screenHeight");
        }
        // A non-zero density overwrites the manager's static screen fields. Because of the check
        // below, a negative density updates those fields but is not persisted.
        if (screenMetrics.density != 0.0f) {
            AbTestManager.density = screenMetrics.density;
            AbTestManager.screenHeight = screenMetrics.height;
            AbTestManager.screenWidth = screenMetrics.width;
            AbTestManager abTestManager = this.manager;
            if (AbTestManager.density > 0.0f) {
                IdStore.putSharedValue(AbTestManager.appContext, abTestManager.prefsName, "density", Float.valueOf(AbTestManager.density));
                IdStore.putSharedValue(AbTestManager.appContext, abTestManager.prefsName, "screenHeight", Integer.valueOf(AbTestManager.screenHeight));
                IdStore.putSharedValue(AbTestManager.appContext, abTestManager.prefsName, "screenWidth", Integer.valueOf(AbTestManager.screenWidth));
            }
        }
        if (screenMetrics.dataString != null) {
            ClientSelector.parse(screenMetrics.dataString).handle(this.context, this);
        }
    }

    @Override
    public final TestInfo[] getCurrentTests() {
        TestInfo[] infos;
        try {
            infos = null;
            com.qihoo.sdk.report.abtest.ABTestLog.debug("getCurrentTests()");
            AbTestManager abTestManager = this.manager;
            // The flag comes from the live config extras. A missing key reads as false, so
            // refreshing is on by default.
            boolean refreshDisabled = this.config.extras != null && this.config.extras.getBoolean("disableTestRefresh");
            // Serve the in-memory list when refreshing is disabled and nothing changed since the last parse
            if (!abTestManager.testsChanged && refreshDisabled) {
                List<TestInfo> tests = abTestManager.currentTests;
                infos = tests.toArray(new TestInfo[tests.size()]);
            } else {
                // The cache is parsed whenever refresh is enabled or testsChanged is set. An empty
                // or missing cache returns null and leaves currentTests and testsChanged
                // untouched.
                String cachedTests = IdStore.getSharedString(AbTestManager.appContext, abTestManager.prefsName, "abtest_cachedTests", null);
                if (!TextUtils.isEmpty(cachedTests)) {
                    JSONArray array = new JSONObject(cachedTests).optJSONArray("tests");
                    if (array != null) {
                        // Test IDs found in this stored list mark their TestInfo as joined.
                        String joinedTests = IdStore.getSharedString(AbTestManager.appContext, abTestManager.prefsName, "join_abtest_testList", null);
                        com.qihoo.sdk.report.abtest.TestIdList joinedList = new com.qihoo.sdk.report.abtest.TestIdList(joinedTests);
                        // The list is cleared before the rebuild so repeated calls do not add
                        // duplicates. Example: two cached tests, the first with flag "1" and the
                        // second with no flag, yield one TestInfo.
                        if (!abTestManager.currentTests.isEmpty()) {
                            abTestManager.currentTests.clear();
                        }
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject jsonObject = array.getJSONObject(i);
                            // entries flagged "1" are skipped
                            if (!jsonObject.optString("flag").equals("1")) {
                                TestInfo info = new TestInfo();
                                info.testName = jsonObject.optString("testName");
                                info.testId = jsonObject.optString("testId");
                                info.planName = jsonObject.optString("planName");
                                info.planId = jsonObject.optString("planId");
                                info.planIndex = jsonObject.optInt("planIndex");
                                info.isJoinTest = joinedList.contains(info.testId);
                                JSONObject vars = jsonObject.optJSONObject("vars");
                                if (vars != null) {
                                    info.vars = new Bundle(abTestManager.getClass().getClassLoader());
                                    Iterator<String> iterator = vars.keys();
                                    while (iterator.hasNext()) {
                                        String key = iterator.next();
                                        Object value = vars.get(key);
                                        // Booleans stay booleans, while Integers and Doubles
                                        // become doubles, so 3 is read back as 3.0 with getDouble.
                                        // Any other value, including a nested object, is stored as
                                        // its string form.
                                        if (value instanceof Boolean) {
                                            info.vars.putBoolean(key, (Boolean) value);
                                            continue;
                                        }
                                        if (value instanceof Integer) {
                                            info.vars.putDouble(key, ((Integer) value).intValue());
                                        } else if (value instanceof Double) {
                                            info.vars.putDouble(key, (Double) value);
                                        } else {
                                            info.vars.putString(key, String.valueOf(value));
                                        }
                                    }
                                }
                                JSONArray metrics = jsonObject.optJSONArray("metric");
                                // A missing or empty "metric" array leaves info.metric unset.
                                if (metrics != null && metrics.length() > 0) {
                                    info.metric = new String[metrics.length()];
                                    for (int j = 0; j < metrics.length(); j++) {
                                        info.metric[j] = metrics.getString(j);
                                    }
                                }
                                abTestManager.currentTests.add(info);
                            }
                        }
                        // Clearing testsChanged lets the next call, when refresh is disabled,
                        // return the in-memory list without parsing again.
                        abTestManager.testsChanged = false;
                        infos = abTestManager.currentTests.toArray(new TestInfo[0]);
                    }
                }
            }
        } catch (Throwable th) {
            // On error the result is null, currentTests may hold only the entries added so far,
            // and testsChanged keeps its previous value.
            com.qihoo.sdk.report.abtest.ABTestLog.error("getCurrentTests()", th);
            infos = null;
        }
        return infos;
    }

    @Override
    public final void setListener(ABTestListener aBTestListener) {
        bindListener(aBTestListener);
    }
}
