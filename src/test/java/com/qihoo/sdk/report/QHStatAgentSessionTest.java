package com.qihoo.sdk.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;

import com.qihoo.sdk.report.common.GlobalConfig;
import com.qihoo.sdk.report.common.MultiProcessSpBridge;
import com.qihoo.sdk.report.common.SessionManager;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class QHStatAgentSessionTest {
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

    /** Moves the last pause back past the continue-session time, as if the app had been away. */
    private void awayLongerThanTheContinueTime() {
        // One second past the limit, so both stored times are surely older than the
        // continue-session time. With 30000 ms this puts them 31 s back.
        long past = System.currentTimeMillis() - GlobalConfig.getContinueSessionMillis(app) - 1000;
        // Both times are written to the multi-process store, which the session manager reads.
        MultiProcessSpBridge.putObjectRemote(app, "QH_SDK_sessionID", "session_save_time", past);
        MultiProcessSpBridge.putObjectRemote(app, "QH_SDK_sessionID", "session_last_onpause_time", past);
    }

    @Test
    public void aSessionKeepsItsPagesAndEndsAfterTheContinueTime() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        QHStatAgent.onResume(activity);
        SdkTestSupport.drain();
        String first = SessionManager.getSessionId(app);
        assertFalse(first.isEmpty());
        assertTrue(SdkTestSupport.sent().contains("\"type\":3"));

        QHStatAgent.onPageStart(app, "detail");
        // The shadowed clock makes durations exact: 2 s on the page, then 1 s more before the
        // pause, 3 s in all.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
        QHStatAgent.onPageEnd(app, "detail");
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        QHStatAgent.onPause(activity);
        SdkTestSupport.drain();
        String records = SdkTestSupport.stored() + SdkTestSupport.sent();
        // The page record carries its 2000 ms and the id of the session it belongs to.
        assertTrue(records, records.contains("\"duration\":2000,\"activities\":\"detail\"") && records.contains(first));

        // back within the continue-session time: the same session
        QHStatAgent.onResume(activity);
        QHStatAgent.onPause(activity);
        SdkTestSupport.drain();
        assertEquals(first, SessionManager.getSessionId(app));

        awayLongerThanTheContinueTime();
        QHStatAgent.onResume(activity);
        SdkTestSupport.drain();
        assertNotEquals(first, SessionManager.getSessionId(app));
        // the ended session reaches the server with its duration per page
        String sent = SdkTestSupport.sent();
        // 3000 is the 2 s on the page plus the 1 s before the pause.
        assertTrue(sent, sent.contains("\"session\":\"" + first + "\",\"dntr\"") && sent.contains("\"Activity\":3000"));
    }

    @Test
    public void anEventAfterALongPauseEndsTheSessionLeftOpen() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        QHStatAgent.onResume(activity);
        QHStatAgent.onPause(activity);
        SdkTestSupport.drain();
        String first = SessionManager.getSessionId(app);
        awayLongerThanTheContinueTime();
        // An event alone, with no resume, finds the old session past its time and ends it.
        QHStatAgent.onEvent(app, "later");
        SdkTestSupport.drain();
        // the session record (not only the event's session id) reaches the server
        assertTrue(SdkTestSupport.sent().contains("\"session\":\"" + first + "\",\"dntr\""));
    }

    @Test
    public void aPauseOverAStoredSessionWithoutItsFieldsKeepsThePage() throws Exception {
        // A stored session that has none of its fields. onPause must still build the activity map
        // and record the page.
        MultiProcessSpBridge.putObjectRemote(app, "QH_SDK_sessionID", "session_json", "{}");
        SessionManager.onPause(app, "detail", 2000, System.currentTimeMillis());
        String stored = MultiProcessSpBridge.getStringRemote(app, "QH_SDK_sessionID", "session_json");
        assertTrue(stored, stored.contains("\"activity\":{\"detail\":2000}"));
    }

    @Test
    public void theLifecycleTrackerRecordsActivitiesOnItsOwn() throws Exception {
        // With lifecycle callbacks registered, the activity's own setup, pause and resume drive
        // the session. No onResume or onPause calls are made here.
        QHStatAgent.registerActivity(app);
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        SdkTestSupport.drain();
        String first = SessionManager.getSessionId(app);
        assertFalse(first.isEmpty());
        controller.pause();
        SdkTestSupport.drain();
        assertTrue(String.join("\n", SdkTestSupport.stored()).contains(first));

        awayLongerThanTheContinueTime();
        controller.resume();
        SdkTestSupport.drain();
        assertNotEquals(first, SessionManager.getSessionId(app));
    }
}
