/*
 * A snapshot with no tests: every lookup returns an empty array or null, and every variable getter
 * returns the caller's default.
 */
package abtest.client;

import com.qihoo.sdk.report.abtest.ABTestManager;
import com.qihoo.sdk.report.abtest.ABTestSnapshot;
import com.qihoo.sdk.report.abtest.TestInfo;

public final class EmptySnapshot extends ABTestSnapshot {

		/**
		 * The parent argument is ignored; the base is built with null.
		 */
		public EmptySnapshot(ABTestManager.NoOpABTestManager parent) {
			super(null);
		}

		@Override
		public TestInfo[] getTests() {
			return new TestInfo[0];
		}

		@Override
		public TestInfo getTestByEventName(String eventName) {
			return null;
		}

		@Override
		public boolean getBooleanVar(String key, boolean defaultValue) {
			return defaultValue;
		}

		@Override
		public double getDoubleVar(String key, double defaultValue) {
			return defaultValue;
		}

		@Override
		public String getStringVar(String key, String defaultValue) {
			return defaultValue;
		}
	}
