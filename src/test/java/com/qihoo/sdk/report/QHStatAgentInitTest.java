package com.qihoo.sdk.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import app.stat2.NetworkSendListener;

import com.qihoo.sdk.report.common.AppConstants;
import com.qihoo.sdk.report.common.BroadcastManager;
import com.qihoo.sdk.report.common.CommonUtil;
import com.qihoo.sdk.report.common.GlobalConfig;
import com.qihoo.sdk.report.network.NetworkSender;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class QHStatAgentInitTest {
    @Before
    public void setUp() throws Exception {
        SdkTestSupport.start();
    }

    @After
    public void tearDown() {
        SdkTestSupport.reset();
    }

    @Test
    public void initSetsUpConfigReceiversAndUploadOnce() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String appKey = CommonUtil.loadAppKey(app);
        // The checks below build on the app key, so the test first makes sure one is configured.
        assertTrue(appKey.length() > 0);

        QHStatAgent.init(app);
        SdkTestSupport.drain();
        assertEquals(app, GlobalConfig.appContext);
        // Init puts the package name in front of the message permission.
        assertEquals(app.getPackageName() + ".permission.QDAS_MESSAGE", AppConstants.messagePermission);
        assertTrue(GlobalConfig.initiated);
        assertTrue(GlobalConfig.updateUrl.endsWith("?p=" + appKey));
        // Exactly one sender and one listener here is what lets the second init below show that it
        // adds none.
        assertEquals(1, NetworkSender.networks.size());
        assertEquals(1, BroadcastManager.listeners.stream().filter(l -> l instanceof NetworkSendListener).count());
        // the receiver takes the SDK's control actions for this app key
        assertTrue(shadowOf(app).getReceiversForIntent(new Intent(BroadcastManager.ACTION_SAFE_MODE)).size() > 0);

        // idempotent: a second init changes none of it
        QHStatAgent.init(app);
        SdkTestSupport.drain();
        assertEquals(app.getPackageName() + ".permission.QDAS_MESSAGE", AppConstants.messagePermission);
        assertEquals(1, NetworkSender.networks.size());
        assertEquals(1, BroadcastManager.listeners.stream().filter(l -> l instanceof NetworkSendListener).count());
    }
}
