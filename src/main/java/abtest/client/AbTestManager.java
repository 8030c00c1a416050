/*
 * Fetches A/B test definitions from a server, caches them in shared preferences and keeps the list
 * of joined test ids. updateTestNow gates the call and hands an AbTestRequestTask to the shared
 * executor. requestTests performs the GET and passes the reply's data to cacheTests, which
 * rewrites both cached strings, and the client's listener hears of any change. The static context
 * and metrics are shared by every instance.
 */
package abtest.client;

import static com.qihoo.sdk.report.abtest.ABTestUtils.enqueueTask;
import static com.qihoo.sdk.report.abtest.ABTestLog.debug;
import static com.qihoo.sdk.report.abtest.ABTestLog.debugFormatted;
import static com.qihoo.sdk.report.abtest.ABTestLog.error;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;

import app.deviceid.IdStore;

import com.qihoo.sdk.report.QHConfig;
import com.qihoo.sdk.report.abtest.ABTestConfig;
import com.qihoo.sdk.report.abtest.TestIdList;
import com.qihoo.sdk.report.abtest.TestInfo;
import com.qihoo.sdk.report.common.CommonUtil;
import com.qihoo.sdk.report.upload.TaskExecutor;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *  <p> 启动测试
 */
public final class AbTestManager {
	/**
	 * Static and replaced by each constructor; JoinTestTask reads it directly, so a manager must
	 * exist before such a task runs.
	 */
	public static Context appContext;
	public String prefsName;

	public List<TestInfo> currentTests = new ArrayList<TestInfo>();
	public volatile boolean testsChanged = true;
	public static int screenWidth;
	public static int screenHeight;
	public static float density;
	public final LocalAbTestClient client;

	public AbTestManager(Context ctx, String prefsName, LocalAbTestClient client) {
		appContext = ctx.getApplicationContext();
		this.client = client;
		this.prefsName = prefsName;
	}

	/**
	 * Density 0 marks the metrics as not loaded, so a stored density of 0 makes each call read
	 * preferences again.
	 */
	public synchronized void loadScreenMetrics() {
		if (density == 0) {
			SharedPreferences prefs = IdStore.getPrefs(appContext, prefsName);
			density = prefs.getFloat("density", 0);
			screenWidth = (int) IdStore.getSharedLong(appContext, prefsName, "screenWidth", 0);
			screenHeight = (int) IdStore.getSharedLong(appContext, prefsName, "screenHeight", 0);
		}
	}


	/**
	 * The interval is in minutes, default 120, giving 120 × 60 × 1000 = 7,200,000 ms, so an update
	 * one hour earlier is skipped. With no stored lastTestUpdate the span is the whole epoch time,
	 * so the update is due.
	 */
	public boolean isUpdateDue() {
		final long lastUpdate = IdStore.getSharedLong(appContext, prefsName, "lastTestUpdate", 0);
		long timerInterval = IdStore.getSharedLong(appContext, prefsName, "timerInterval", 120);
		long timeSpan = System.currentTimeMillis() - lastUpdate;
		if (timeSpan < timerInterval * 60 * 1000) {
			debugFormatted(null, "skip update,timeSpan:%d", System.currentTimeMillis() - lastUpdate);
			return false;
		}
		return true;
	}

	/**
	 * An empty bundle stores {}; a JSONException from put reaches the caller.
	 */
	public void saveCustomLabels(Bundle labels) throws JSONException {
		JSONObject customLabels = new JSONObject();
		for (String key : labels.keySet()) {
			customLabels.put(key, labels.get(key));
		}
		IdStore.putSharedValue(appContext, prefsName, "cachedCustomLabels", customLabels.toString());
	}

	/**
	 * <p> 在后台线程更新实验。
	 * @param abTestUrl ab测试服务器地址
	 * @param config    启动测试配置类
	 * @param checkInterval 是否检查更新间隔
	 */
	public void updateTestNow(final String abTestUrl, final ABTestConfig config, boolean checkInterval) {
		// Any of these four gates ends the call before anything is recorded or requested.
		if (QHConfig.isManualMode(appContext)) {
			debug("updateTestNow now is manualMode");
			return;
		}
		if (QHConfig.isSafeModel(appContext)) {
			debug("updateTestNow now is safeMode");
			return;
		}
		if (!CommonUtil.isNetworkAvailable(appContext)) {
			return;
		}
		if (config.enableIntegrateMode) {
			return;
		}
		// Recorded before the interval check, so it counts even when the request is then skipped.
		enqueueTask(appContext, prefsName, "dc_updateTestCall");
		// The update interval is checked only when checkInterval is true; false always requests.
		if (checkInterval && !isUpdateDue()) {
			return;
		}

		TaskExecutor.getExecutor(appContext).execute(
			new AbTestRequestTask(this, checkInterval, abTestUrl, config)
		);
	}

	public void requestTests(String url, ABTestConfig config){
		try {
			debug("start test update:" + url);
			long startTime = System.currentTimeMillis();
			// Stays empty if opening or reading fails, so the method returns right after the
			// finally block.
			String content = "";

			try {
				HttpURLConnection conn = CommonUtil.openConnection(url, "GET", null, "UTF-8");
				if (config.enableIntegrateMode){

				}else{
					enqueueTask(appContext, prefsName, "dc_updateTestHttpReq");
				}

				InputStream in = conn.getInputStream();
				//获取数据
				content = CommonUtil.readStreamToString(in,"UTF-8");

			} catch (Throwable e) {
				error("updateTestHttp", e);
			} finally {
				debugFormatted(null, "req url:%s succeed.content:%s 用时%d 毫秒", url, content, System.currentTimeMillis() - startTime);
				// Elapsed milliseconds are stored under lnt even when the request failed.
				IdStore.putSharedValue(appContext, prefsName, "lnt", System.currentTimeMillis() - startTime);
			}
			if (TextUtils.isEmpty(content))
				return;
			JSONObject json = new JSONObject(content);
			if (json.optBoolean("success")) {
				if (config.enableIntegrateMode){
				}else{
					// Only a success reply moves lastTestUpdate, so after a failure the next gated
					// call retries at once.
					IdStore.putSharedValue(appContext, prefsName, "lastTestUpdate", System.currentTimeMillis());
					enqueueTask(appContext, prefsName, "dc_updateTestHttpResp");
				}

				// Read before cacheTests overwrites it, so the old and new text can be compared.
				String cachedTests = IdStore.getSharedString(appContext, prefsName, "abtest_cachedTests", null);
				JSONObject data = json.optJSONObject("data");
				if (data == null)
					return;
				String tmp = cacheTests(data);
				// Only a change in the stored JSON text notifies; an identical reply does not.
				if ((cachedTests == null) ? tmp != null : !cachedTests.equals(tmp)) {
					//通知实验更新
                    IdStore.putSharedValue(appContext,config.appKey,"KEY_ABTEST_UPDATE_IS_COMPLETED",false);

					if (client.listener!=null) {
						client.listener.onTestsUpdated();
						debug("test updated.");
					}

				}
			} else if (json.has("errorMsg")) {
				debug(json.optString("errorMsg"));
			}
		} catch (Throwable e) {
			// Also catches JSON parse errors, so a malformed body is only logged.
			error("updateTestHttp", e);
		}

	}

	/**
	 * <p> 保存实验信息
	 * @param data
	 * @return 实验信息
	 */
	public String cacheTests(JSONObject data) {
		// Joined list order is the server's id-0 entries, then the non-0 ids of the server and
		// previous lists merged, then each flag-1 test not yet present. Returns the saved JSON
		// text, or null after logging a failure.
		try {
			//------------------------testList-------start-------------

			final String serverTmpTestList = data.optString("testList", "");
			final JSONArray tests = data.optJSONArray("tests");

			String prevJoinedTestList = IdStore.getSharedString(appContext, prefsName, "join_abtest_testList", "");
			TestIdList hitList = new TestIdList(serverTmpTestList);
			TestIdList prevHitList = new TestIdList(prevJoinedTestList);
			TestIdList.TestListBuilder mergedList = new TestIdList.TestListBuilder(hitList);
			for (TestIdList.TestEntry e : hitList.entries) {
				if (e.id.equals("0")) {
					mergedList.entries.add(e);
				}
			}
			TestIdList mTestIdList = TestIdList.merge(hitList, prevHitList);
			for (TestIdList.TestEntry e : mTestIdList.entries) {
				if (!e.id.equals("0")) {
					mergedList.addId(e.id);
				}
			}

			if (tests != null && tests.length() > 0) {
				for (int i = 0; i < tests.length(); ++i) {
					JSONObject testInCache = tests.getJSONObject(i);

					final String persist = testInCache.optString("flag", "0");
					if (persist.equals("1")) {
						final String testId = testInCache.optString("testId");
						boolean hasJoinedThisTest = false;
						for (TestIdList.TestEntry entry : mergedList.entries) {
							if (entry.id.equals(testId)) {
								hasJoinedThisTest = true;
								break;
							}
						}
						// Checked against the builder, so a flagged test already added through the
						// merge is not added twice.
						if (!hasJoinedThisTest) {
							mergedList.addId(testId);
						}
					}
				}
			}
			//-------------------------testList-------end-------------
			JSONObject toBeSaved = new JSONObject();
			toBeSaved.put("testList", serverTmpTestList);
			if (tests != null) {
				toBeSaved.put("tests", tests);
			}

			String strMergedList = mergedList.toString();
			String content = toBeSaved.toString();
			IdStore.putSharedValue(appContext, prefsName, "abtest_cachedTests", content);
			IdStore.putSharedValue(appContext, prefsName, "join_abtest_testList", strMergedList);
			return content;
		} catch (Throwable th) {
			error("saveToCache", th);
			return null;
		}
	}
}
