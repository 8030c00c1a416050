package com.qihoo.appstore.lite;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import app.util.ContextHolder;
import app.util.network.NetUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    @Test
    public void theManifestsAppStartsTheGlue() {
        // Robolectric creates the manifest's application class and runs its onCreate.
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof App);
        // ContextHolder holds the application object itself.
        assertSame(app, ContextHolder.appContext);
        // The monitor the app made live listens to NetUtils.
        assertTrue(NetUtils.getInstance().observers.containsKey(((App) app).networkMonitor));
    }
}
