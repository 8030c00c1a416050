/*
 * Marks one test as joined. It first checks that the cached tests contain the test and that the
 * test is not already in the joined list. It then rewrites the joined-id list and reports a
 * $join_test event with the test and plan ids. It reads the static context set by AbTestManager
 * and the preferences name of the owner's manager.
 */
package abtest.client;

import static com.qihoo.sdk.report.abtest.ABTestLog.debug;
import static com.qihoo.sdk.report.abtest.ABTestLog.error;

import android.text.TextUtils;

import app.deviceid.IdStore;

import com.qihoo.sdk.report.ReportTask;
import com.qihoo.sdk.report.QHStatAgent;
import com.qihoo.sdk.report.abtest.TestIdList;
import com.qihoo.sdk.report.abtest.TestInfo;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 *  <p>将该实验追加到已加入的实验列表
 */
public final class JoinTestTask extends ReportTask {
	public final TestInfo test;
	public final LocalAbTestClient owner;
	public JoinTestTask(LocalAbTestClient owner,  TestInfo test) {
		super(false);
		this.owner = owner;
		this.test = test;
	}

	@Override
	public void execute() {
		try {
			AbTestManager manager = owner.manager;
			try {
				String cachedTests = IdStore.getSharedString(AbTestManager.appContext, manager.prefsName, "abtest_cachedTests", null);
				// Nothing can be joined until cacheTests has stored a reply.
				if (TextUtils.isEmpty(cachedTests)) {
					debug("joinTest:  not any cached tests");
					return;
				}
				JSONObject cached = new JSONObject(cachedTests); // cachedTests原始的json
				// check test id first
				final JSONArray tests = cached.optJSONArray("tests");
				if (tests == null) {return;}
				boolean hasTest = false;
				for (int i = 0, l = tests.length(); i < l; ++i) {
					final JSONObject temp = tests.getJSONObject(i);
					// getString throws on an entry without testId; the inner catch logs it and the
					// join stops.
					final String testId = temp.getString("testId");
					if (test.testId.equals(testId)) {
						hasTest = true;
						break;
					}
				}
				if (!hasTest) {
					error(String.format("test:%s not in cached tests.", test.testId));
					return;
				}
				String prevJoinedTestList = IdStore.getSharedString(AbTestManager.appContext, manager.prefsName, "join_abtest_testList", null);
				TestIdList prevHitList = new TestIdList(prevJoinedTestList);
				// A test already joined is neither added nor reported again.
				if (prevHitList.contains(test.testId)) {
					error(String.format("test:%s already joined tests.", test.testId));
					return;
				}

				//------------------------testList-------start-------------
				final String serverTmpTestList = cached.optString("testList", "");
				TestIdList hitList = new TestIdList(serverTmpTestList);
				// Rebuilt like AbTestManager.cacheTests, except that only previously joined non-0
				// ids follow the server's id-0 entries, and this test's id comes last.
				TestIdList.TestListBuilder mergedList = new TestIdList.TestListBuilder(hitList);
				// keep origin snapshot-list
				for (TestIdList.TestEntry e : hitList.entries) {
					if (e.id.equals("0")) {
						mergedList.entries.add(e);
					}
				}
				for (TestIdList.TestEntry e : prevHitList.entries) {
					if (!e.id.equals("0")) {
						mergedList.addId(e.id);
					}
				}
				mergedList.addId(test.testId);// join a test

				String strMergedList = mergedList.toString();
				// The list is saved before the event is sent, so a failing event call still leaves
				// the test joined.
				IdStore.putSharedValue(AbTestManager.appContext, manager.prefsName, "join_abtest_testList", strMergedList);
				//-------------------------testList-------end-------------

				HashMap<String,String> paras = new HashMap<String, String>();
				paras.put("testId", test.testId);
				paras.put("planId", test.planId);
				QHStatAgent.onEvent(AbTestManager.appContext, "$join_test", paras, 1, QHStatAgent.DataUploadLevel.L9, QHStatAgent.SamplingPlan.NONE);

			} catch (Throwable e) {
				error("join", e);
			}
		} catch (Throwable e) {
			error("joinTest", e);
		}
	}
}
