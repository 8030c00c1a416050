package com.qihoo.appstore.lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;

import app.common.info.ClientInfo;
import app.ipc.StatWrapper;
import app.lifecycle.AppExitReceiver;
import app.network.NetworkMonitor;
import app.stat.StatHelper;
import app.util.Logger;
import stat.proxy.StatAgentProxy;

import com.qihoo.antispam.holmes.HolmesTasksTest;
import com.qihoo.antispam.holmes.HolmesSdk;
import com.qihoo.antispam.holmes.config.SdkConstants;
import com.qihoo.manage.ClientInfoManager;
import com.qihoo.sdk.report.QHConfig;
import com.qihoo.sdk.report.QHStatAgent;
import com.qihoo.sdk.report.SdkTestSupport;
import com.qihoo.utils.DeviceUtils;
import com.qihoo360.ld.sdk.LDSdk;
import com.qihoo360.ld.sdk.internals.DeviceIdProvider;
import com.qihoo360.replugin.RePlugin;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowNetworkInfo;

import standin.StandInServer;

/** The App's start, consent and the host binders it publishes for plugins. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    App app;
    StandInServer server;

    /**
     * Robolectric keeps statics across tests, so the App Robolectric created is started again
     * (start()) on a fresh process's SDK state, with the stand-in server as every server.
     */
    @Before
    public void freshProcess() throws Exception {
        app = (App) RuntimeEnvironment.getApplication();
        // Receivers registered by an earlier start are removed so a broadcast reaches only this
        // start's receivers.
        for (ShadowApplication.Wrapper w : shadowOf(app).getRegisteredReceivers()) {
            app.unregisterReceiver(w.broadcastReceiver);
        }
        server = SdkTestSupport.start();
        SdkConstants.configUrl = server.url("/holmes/config");
        SdkConstants.uploadUrl = server.url("/holmes/upload");
        // HolmesSdk, StatAgentProxy, the LD SDK and the OAID are all static, so each is put back
        // to its never-started state.
        HolmesTasksTest.resetProcess();
        StatAgentProxy.initialized.set(false);
        StatAgentProxy.pendingObjects.clear();
        LDSdk.provider = new DeviceIdProvider();
        LDSdk.initialized = false;
        // Left null so a later poll can tell when this start has fetched the OAID.
        DeviceUtils.oaid = null;
    }

    @After
    public void tearDown() throws Exception {
        SdkTestSupport.reset();
        HolmesTasksTest.resetProcess();
    }

    void start() throws Exception {
        // onCreate is called again on the App Robolectric already created; drain() then waits for
        // the SDKs' background work.
        app.onCreate();
        SdkTestSupport.drain();
    }

    @Test
    public void startKeepsSafeModeUntilConsentAndStartsTheCollectorOnlyAfter() throws Exception {
        start();
        assertTrue(app.safeMode);
        assertTrue(QHStatAgent.initialized);
        assertTrue(QHConfig.isSafeModel(app));
        assertNull("the LD SDK withholds ids in safe mode", LDSdk.getAndroidId());
        assertNull(HolmesSdk.sInstance);
        assertTrue("safe mode sends nothing", server.received().isEmpty());

        // A later start once the user has agreed.
        app.getSharedPreferences("app", Context.MODE_PRIVATE).edit().putBoolean("user_agreed", true).commit();
        // Resetting the statics again makes the next start behave as a new process.
        freshProcess();
        start();
        assertFalse(app.safeMode);
        assertFalse(QHConfig.isSafeModel(app));
        assertNotNull(LDSdk.getAndroidId());
        assertNotNull(server.await("/holmes/config", 30000));
    }

    @Test
    public void consentLeavesSafeModeOnceAndUnregisters() throws Exception {
        start();
        // Order matters: send, let the main looper deliver it, then drain the SDK work consent
        // starts.
        app.sendBroadcast(new Intent(App.ACTION_USER_AGREED));
        shadowOf(Looper.getMainLooper()).idle();
        SdkTestSupport.drain();
        assertFalse(app.safeMode);
        assertTrue(app.getSharedPreferences("app", Context.MODE_PRIVATE).getBoolean("user_agreed", false));
        assertFalse(QHConfig.isSafeModel(app));
        assertNotNull(LDSdk.getAndroidId());
        assertNotNull(server.await("/holmes/config", 30000));
        // After consent no AppExitReceiver is left registered.
        for (ShadowApplication.Wrapper w : shadowOf(app).getRegisteredReceivers()) {
            assertFalse(w.broadcastReceiver instanceof AppExitReceiver);
        }
    }

    @Test
    public void aPluginsStatusEventBeforeTheStartIsReplayedWithItsValue() throws Exception {
        // The binder an earlier start published; the proxy is not initialised yet.
        StatWrapper stat = StatWrapper.Stub.asInterface(RePlugin.fetchBinder("main", "Stat"));
        Bundle args = new Bundle();
        args.putString("KEY_ARGS_ID", "battery");
        args.putInt("KEY_ARGS_STATUS", 7);
        stat.call("METHOD_ON_STATUS_EVENT", "weather", args);
        // The event is held in pendingObjects until the proxy starts.
        assertEquals(1, StatAgentProxy.pendingObjects.size());

        start();
        // start() replays the queue and empties it; the status value 7 is stored as acc.
        assertTrue(StatAgentProxy.pendingObjects.isEmpty());
        String store = String.join("\n", SdkTestSupport.stored());
        // [^}]* keeps the key and its acc inside the same JSON object.
        assertTrue(store, store.matches("(?s).*\"key\":\"battery\"[^}]*\"acc\":7.*"));
    }

    @Test
    public void aPluginEventReachesTheStatSdkThroughThePublishedWrapper() throws Exception {
        start();
        Bundle attrs = new Bundle();
        attrs.putString("from", "weather");
        StatHelper.onEvent("pluginClick", "home", attrs, 0);
        // a plugin's own call with its acc value
        StatWrapper stat = StatWrapper.Stub.asInterface(RePlugin.fetchBinder("main", "Stat"));
        Bundle args = new Bundle();
        args.putString("KEY_ARGS_ID", "pluginBatch");
        args.putInt("KEY_ARGS_ACC", 5);
        stat.call("METHOD_ON_EVENT", "weather", args);
        SdkTestSupport.drain();
        String store = String.join("\n", SdkTestSupport.stored());
        assertTrue(store, store.contains("\"key\":\"pluginClick\""));
        assertTrue(store, store.contains("\"from\":\"weather\"") && store.contains("\"curpage\":\"home\""));
        assertTrue(store, store.matches("(?s).*\"key\":\"pluginBatch\"[^}]*\"acc\":5.*"));

        Bundle startup = new Bundle();
        startup.putString("KEY_PLUGIN_NAME", "weather");
        startup.putString("KEY_STARTUP", "3");
        // The result comes back under KEY_RETURN_RESULT; the input key is not echoed.
        Bundle result = stat.call("METHOD_SET_STARTUP_STRING", "weather", startup);
        assertEquals("3", result.getString("KEY_RETURN_RESULT"));
        assertNull(result.getString("KEY_STARTUP"));
    }

    @Test
    public void clientInfoManagerReadsTheHostsClientInfoAndLogFlags() throws Exception {
        app.getSharedPreferences("app", Context.MODE_PRIVATE).edit().putBoolean("user_agreed", true).commit();
        start();
        long end = System.currentTimeMillis() + 10000;
        // The OAID arrives asynchronously; polls every 20 ms for up to 10 s.
        while (DeviceUtils.oaid == null && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        // Clearing the cached ClientInfo makes getClientInfo build it again from the host's
        // current values.
        ClientInfoManager.clientInfo = null;
        ClientInfo info = ClientInfoManager.getClientInfo();
        assertEquals(app.getPackageName(), info.pkgName);
        assertEquals("1.0.0", info.versionName);
        assertEquals(36, info.oaid.length());
        assertEquals(info.oaid, DeviceUtils.oaid);
        // The host writes no androidId, so plugins read "".
        assertEquals("", ClientInfoManager.getAndroidId());

        // With file writing off, initLogUtils must still leave debug logging enabled and canLog()
        // true.
        Logger.configure(true, false, false);
        ClientInfoManager.initLogUtils();
        assertTrue(Logger.debugEnabled.get() && Logger.canLog() && !Logger.writeFileEnabled.get());
        // Logger is static, so logging is switched off again for later tests.
        Logger.configure(false, false, false);
    }

    @Test
    public void netStatusBinderReportsTheNetworkAndAddsAPluginListener() throws Exception {
        start();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // An active connected mobile network with subtype 13, which Android defines as LTE.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 13, true, NetworkInfo.State.CONNECTED));
        RePlugin.registerBinder("weather", "NetStatusCallback", new android.os.Binder());
        IBinder host = RePlugin.fetchBinder("main", "NetStatus");
        Bundle realTime = new Bundle();
        realTime.putBoolean("KEY_IS_REAL_TIME", true);
        assertEquals(2, call(host, "METHOD_GET_NET_TYPE", "weather", realTime).getInt("KEY_NET_STATUS_RESULT"));
        assertEquals(7, call(host, "METHOD_GET_NET_STAT_TYPE", "weather", realTime).getInt("key_net_stat_type"));

        call(host, "METHOD_ADD_NET_STATUS_LISTENER", "weather", null);
        assertTrue(NetworkMonitor.dispatcher.callbacks.containsKey("weather"));
    }

    /** A plugin's raw call on the host's NetStatus binder, which has no proxy. */
    static Bundle call(IBinder binder, String method, String plugin, Bundle args) throws Exception {
        // The layout must match the binder's generated stub: interface token, method, plugin name,
        // then a 0/1 presence flag and the Bundle.
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        data.writeInterfaceToken("com.qihoo360.appstore.export.INetStatusWrapper");
        data.writeString(method);
        data.writeString(plugin);
        data.writeInt(args == null ? 0 : 1);
        if (args != null) {
            args.writeToParcel(data, 0);
        }
        binder.transact(IBinder.FIRST_CALL_TRANSACTION, data, reply, 0);
        // A remote exception is rethrown here before the result is read; the reply is a presence
        // flag, then the Bundle if the flag is nonzero.
        reply.readException();
        return reply.readInt() != 0 ? Bundle.CREATOR.createFromParcel(reply) : null;
    }
}
