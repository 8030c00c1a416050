/*
 * Turns each activity resume into a Bundle of the intent's data string and screen metrics for the
 * owning ABTestController, and forwards each pause to it. A resume is skipped once when
 * ABTestManager.newIntentFlag is set.
 */
package abtest.client;

import static com.qihoo.sdk.report.abtest.ABTestLog.error;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.qihoo.sdk.report.abtest.ABTestManager;

/**
 *  <p>自定义标签
 */
public final class ActivityTracker extends ActivityCallbacksBase {
	public final ABTestController owner;

	public ActivityTracker(ABTestController owner) {
		super();
		this.owner = owner;
	}

	@Override
	public void onActivityResumed(Activity activity) {
		// Cleared here so only the one resume after it was set is skipped.
		if (ABTestManager.newIntentFlag) {
			ABTestManager.newIntentFlag = false;
			return;
		}

		try {
			WindowManager wm = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);

			float density = 0;
			int screenWidth = 0, screenHeight = 0;
			if (wm != null) {
				DisplayMetrics metrics = new DisplayMetrics();
				wm.getDefaultDisplay().getMetrics(metrics);
				density = metrics.density;
				// Width takes the longer side and height the shorter, so a 1080×2340 portrait
				// screen reports 2340 by 1080.
				screenWidth = Math.max(metrics.widthPixels, metrics.heightPixels);
				screenHeight = Math.min(metrics.widthPixels, metrics.heightPixels);
			}

			Intent intent = activity.getIntent();
			String dataString = intent.getDataString();

			Bundle activityInfo = new Bundle();
			// Zero or missing values are left out of the bundle instead of sent as 0.
			if (dataString != null) { activityInfo.putString("dataString", dataString); }
			if (density != 0) { activityInfo.putFloat("density", density); }
			if (screenHeight != 0) { activityInfo.putInt("screenHeight", screenHeight); }
			if (screenWidth != 0) { activityInfo.putInt("screenWidth", screenWidth); }
			owner.onActivityResumed(activityInfo);
		} catch (Throwable e) {
			error("onActivityResumed", e);
		}
	}

	@Override
	public void onActivityPaused(Activity activity) {
		try {
			// Pairs with the owner's onActivityResumed call above.
			owner.onActivityPaused();
		} catch (Throwable e) {
			error("onActivityPaused", e);
		}
	}

}
