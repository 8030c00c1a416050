package com.qihoo.appstore.lite;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;

import app.stat.StatHelper;
import app.util.Logger;
import stat.proxy.StatAgentProxy;

import com.qihoo.antispam.holmes.config.SdkConstants;
import com.qihoo.sdk.report.QHConfig;
import com.qihoo.sdk.report.QHStatAgent;
import com.qihoo.sdk.report.SdkTestSupport;
import com.qihoo360.ld.sdk.LDSdk;
import com.qihoo360.replugin.RePlugin;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;

import standin.StandInServer;

/**
 * The README's run, not a test (surefire runs it only when named): the app started under
 * Robolectric with the stand-in server as every server it talks to. It starts in safe mode, a
 * plugin sends an event, the user agrees, and the run prints what the server received; with
 * -Drobolectric.logging=stdout the SDKs' logs come in between.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class AppRun {

    @Test
    public void run() throws Exception {
        try (StandInServer server = StandInServer.start()) {
            SdkTestSupport.pointAt(server);
            // These URLs must be set before the app is created, which @LazyApplication delays
            // until getApplication() below.
            SdkConstants.configUrl = server.url("/holmes/config");
            SdkConstants.uploadUrl = server.url("/holmes/upload");
            // The anti-spam cloud config: the device fields the collector is to send.
            server.holmesConfig("{\"config_time\":\"t1\",\"cloud_config_version\":\"v1\",\"aes_key\":\"k\",\"risk_characteristics\":\"r\","
                    + "\"devices_info\":{\"commands\":\"c\",\"files\":\"f\",\"class_field\":[{\"class\":\"Build\",\"fields\":[\"nq19:1\"]}]}}");
            // Switches the app's logging on for this run.
            Logger.configure(true, true, false);

            say("starting the app");
            // Creating the application here runs App.onCreate, so everything the app reads at
            // start must be set above.
            App app = (App) RuntimeEnvironment.getApplication();
            // The device's Android id, which Robolectric's device leaves unset.
            Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
            // Waits for the SDKs' queued work, so the counts printed reflect it.
            SdkTestSupport.drain();
            say("started: safe mode " + app.safeMode + ", LD SDK " + LDSdk.initialized + ", stat proxy "
                    + StatAgentProxy.initialized + ", host binder Stat " + (RePlugin.fetchBinder("main", "Stat") != null)
                    + "; server received " + server.received().size() + " requests");

            Bundle attrs = new Bundle();
            attrs.putString("from", "weather");
            StatHelper.onEvent("pluginClick", "home", attrs, 0);
            SdkTestSupport.drain();
            say("a plugin sent pluginClick through the host's StatWrapper");

            app.sendBroadcast(new Intent(App.ACTION_USER_AGREED));
            // The broadcast reaches its receiver only when the main looper runs its queue.
            shadowOf(Looper.getMainLooper()).idle();
            SdkTestSupport.drain();
            // The collector's upload starts only after consent; waits up to 30 s for it.
            server.await("/holmes/upload", 30000);
            say("the user agreed: safe mode " + app.safeMode + ", stat SDK safe mode " + QHConfig.isSafeModel(app));

            QHStatAgent.upload(app);
            SdkTestSupport.drain();
            say("the app asked the stat SDK to send what it stored");

            say("the stand-in server received:");
            for (StandInServer.Received r : server.received()) {
                System.out.println("  " + r);
            }
        }
    }

    static void say(String text) {
        System.out.println("== " + text);
    }
}
