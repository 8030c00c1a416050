/*
 * Requests a test update when the screen turns on or connectivity changes while a network is
 * available. Both calls pass checkInterval true, so the stored interval still limits how often
 * requests go out. Screen-off does nothing.
 */
package abtest.client;

import static com.qihoo.sdk.report.abtest.ABTestLog.debugFormatted;

import com.qihoo.sdk.report.common.BroadcastManager;
import com.qihoo.sdk.report.common.GlobalConfig;

public final class NetworkListener implements BroadcastManager.StateListener {
		public final LocalAbTestClient owner;

		public NetworkListener(LocalAbTestClient owner) {this.owner = owner;}

		/**
		 * Screen-off events do not trigger an update here.
		 */
		@Override
		public void onScreenOff() {

		}



		@Override
		public void onScreenOn(boolean networkIsAvailable, int type) {
			debugFormatted(null, "targeted onScreenOn,networkIsAvailable:%s",networkIsAvailable);
			if (!networkIsAvailable) {
				return;
			}else{
				// The URL comes from GlobalConfig and the config from the owner at call time.
				owner.manager.updateTestNow(GlobalConfig.abTestUrl, owner.config, true);
			}
		}

		@Override
		public void onConnectivityChanged(boolean networkIsAvailable, int reason) {
			debugFormatted(null, "targeted onConnectivityChanged,networkIsAvailable:%s",networkIsAvailable);
			if (!networkIsAvailable) {
					return;
			}else{
				owner.manager.updateTestNow(GlobalConfig.abTestUrl, owner.config, true);
			}

		}
	}
