package app.lifecycle;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.widget.TextView;

import app.ipc.StatWrapper;

import com.qihoo.appstore.lite.R;
import com.qihoo.appstore.lite.plugin.homepage.activity.MainActivity;
import com.qihoo360.replugin.RePlugin;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppLifecycleCallbacksTest {

    @Test
    public void mainActivityCreatedOfflineShowsTheToastAndReportsIt() {
        Context app = RuntimeEnvironment.getApplication();
        // With no active network the device reads as offline before the activity is created.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        List<Bundle> events = new ArrayList<>();
        // Replaces the host's "Stat" binder; only METHOD_ON_EVENT calls are kept, so the count
        // below counts reported events alone.
        RePlugin.registerBinder("main", "Stat", new StatWrapper.Stub() {
            @Override
            public Bundle call(String method, String arg, Bundle extra) {
                if ("METHOD_ON_EVENT".equals(method)) {
                    events.add(extra);
                }
                return new Bundle();
            }
        });

        // Only create is run, so the toast and the event must both come from onCreate.
        Robolectric.buildActivity(MainActivity.class).create();

        TextView text = (TextView) ShadowToast.getLatestToast().getView();
        assertEquals(app.getString(R.string.toast_network_unavailable), text.getText().toString());
        assertEquals(1, events.size());
        assertEquals("networkErrorToast_show", events.get(0).getString("KEY_ARGS_ID"));
        assertEquals("android", events.get(0).getBundle("KEY_ARGS_BUNDLE").getString("sysOs"));
    }
}
