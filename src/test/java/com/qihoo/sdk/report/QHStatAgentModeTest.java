package com.qihoo.sdk.report;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.qihoo.sdk.report.QHStatAgent.DataUploadLevel;
import com.qihoo.sdk.report.QHStatAgent.SamplingPlan;
import com.qihoo.sdk.report.common.AppConstants;
import com.qihoo.sdk.report.common.BroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class QHStatAgentModeTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        SdkTestSupport.start();
        QHStatAgent.init(app);
        SdkTestSupport.drain();
    }

    @After
    public void tearDown() {
        SdkTestSupport.reset();
    }

    /** Another process of the app switches the mode. */
    private void broadcast(String action, boolean enable) {
        // Sent under the SDK's message permission, which its receiver requires. Idling the main
        // looper delivers the broadcast before this method returns.
        app.sendBroadcast(new Intent(action).putExtra("enable", enable), AppConstants.messagePermission);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void urgentEvent(String key) throws Exception {
        // L9, so the event would be uploaded at once unless a mode holds it.
        QHStatAgent.onEvent(app, key, (String) null, 1, DataUploadLevel.L9, SamplingPlan.A);
        SdkTestSupport.drain();
    }

    @Test
    public void manualAndSafeModeHoldUploadsUntilLeft() throws Exception {
        broadcast(BroadcastManager.ACTION_MANUAL_MODE, true);
        urgentEvent("inManual");
        assertFalse(SdkTestSupport.sent().contains("inManual"));
        // Manual mode is left first. The explicit upload after it then sends what was held.
        broadcast(BroadcastManager.ACTION_MANUAL_MODE, false);
        QHStatAgent.upload(app);
        SdkTestSupport.drain();
        assertTrue(SdkTestSupport.sent().contains("inManual"));

        broadcast(BroadcastManager.ACTION_SAFE_MODE, true);
        urgentEvent("inSafe");
        // Safe mode holds uploads even against an explicit upload call.
        QHStatAgent.upload(app);
        SdkTestSupport.drain();
        assertFalse(SdkTestSupport.sent().contains("inSafe"));
        // Leaving safe mode through QHConfig sends what was held, with no upload call.
        QHConfig.setSafeModel(app, false);
        SdkTestSupport.drain();
        assertTrue(SdkTestSupport.sent().contains("inSafe"));
    }

    @Test
    public void switchingTheReportPolicyOnUploadsWhatWasKept() throws Exception {
        // Policy 0 keeps events locally. Switching to 1 uploads what was kept, without an upload
        // call.
        QHStatAgent.setDefaultReportPolicy(app, 0);
        QHStatAgent.onEvent(app, "kept");
        SdkTestSupport.drain();
        assertFalse(SdkTestSupport.sent().contains("kept"));
        QHStatAgent.setDefaultReportPolicy(app, 1);
        SdkTestSupport.drain();
        assertTrue(SdkTestSupport.sent().contains("kept"));
    }
}
