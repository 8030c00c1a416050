/*
 * Serves A/B test operations through ContentProvider.call, using one controller per app key.
 * METHOD_INIT unparcels an ABTestConfig, builds a LocalAbTestClient with a TestUpdateNotifier as
 * its listener and stores it in apiDelegates. Later methods look that controller up by the
 * "key_appkey" extra, except for the two reads that take shared strings straight from IdStore.
 * Failures are returned to the caller inside the result bundle rather than thrown.
 */
package com.qihoo.sdk.report.abtest;

import android.annotation.SuppressLint;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import abtest.client.ABTestController;
import abtest.client.LocalAbTestClient;
import abtest.client.TestUpdateNotifier;
import abtest.client.UpdateNotifier;

import app.deviceid.IdStore;

import com.qihoo.sdk.report.common.BlockingValue;

/**
 * 与 ABTestController 实例进行交互
 */
public class ABTestProvider extends ContentProvider {
    /**
     * Filled by ABTestManager.init with the application context and read at the start of every
     * call.
     */
    public static final BlockingValue<Context> appContextHolder = new BlockingValue<>();
    /**
     * Controllers by app key. Since get on this map waits for a put, calls for a key that was
     * never initialised wait for METHOD_INIT.
     */
    public static final KeyedBlockingMap<String, ABTestController> apiDelegates = new KeyedBlockingMap<>();

    @Override
    public void attachInfo(Context context, ProviderInfo info) {
        super.attachInfo(context, info);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    @SuppressLint("DefaultLocale")
    public Bundle call(String method, String arg, Bundle extras) {
        ABTestLog.debug(String.format("call: pid:%d,tid:%d", android.os.Process.myPid(), Thread.currentThread().getId()));
        // Every call needs extras; without it the result is an empty bundle, even for the reads.
        Bundle ret = new Bundle(ABTestProvider.class.getClassLoader());
        if (extras == null) {
            return ret;
        }

        try {
            Context context = appContextHolder.getValue();
            // The class loader is set so the Parcelable config and TestInfo values in extras can
            // be unparcelled.
            extras.setClassLoader(ABTestConfig.class.getClassLoader());
            String appkey = extras.getString("key_appkey");

            // A null method name throws here and comes back to the caller under "ex".
            if(method.equals("METHOD_INIT")) {
                //多进程初始化只允许执行一次
                synchronized (ABTestProvider.class) {
                    // Reads the cell directly rather than calling apiDelegates.get, which would
                    // create the cell and wait for a value.
                    BlockingValue<ABTestController> blockingValue = apiDelegates.cells.get(appkey);
                    if(blockingValue != null && blockingValue.value != null){
                        ABTestLog.warn(String.format("appkey:%s already init.", appkey));
                        return ret;
                    }

                    UpdateNotifier.instance.registerCompletedReceiver(context);

                    ABTestConfig config = extras.getParcelable("key_config");
                    assert config != null;
                    // ABTestConfig does not parcel its listener, so this side gives the client a
                    // notifier bound to the context and app key.
                    TestUpdateNotifier listener = new TestUpdateNotifier(context, appkey);
                    config.listener = listener;
                    LocalAbTestClient localAbTestClient = new LocalAbTestClient();
                    localAbTestClient.init(context, config);

                    // Stored only after init returns, so callers waiting in apiDelegates.get
                    // receive an initialised client. If init throws, nothing is stored and the
                    // error is returned under "ex".
                    apiDelegates.put(appkey, localAbTestClient);
                    return ret;
                }
            }

            // Every method except METHOD_INIT and the two reads that need no controller passes
            // through this lookup before its name is compared. An unrecognised method name returns
            // an empty bundle.
            ABTestController apiDelegate = method.equals("getTestList") || method.equals("getTestByEVentName") ? null : apiDelegates.get(appkey);
            if(method.equals("METHOD_SET_CUSTOMLABELS")){
                Bundle customLabels = extras.getBundle("key_CustomLabels");
                apiDelegate.setCustomLabels(customLabels);
            }else if(method.equals("METHOD_GET_CURRENTTESTS")){
                TestInfo[] testInfoArray = apiDelegate.getCurrentTests();
                ret.putParcelableArray("ret", testInfoArray);
            }else if(method.equals("onActivityResumed")){
                apiDelegate.onActivityResumed(extras);
            }else if(method.equals("onActivityPaused")){
                apiDelegate.onActivityPaused();
            }else if(method.equals("onActivityNewIntent")){
                String dataString = extras.getString("dataString");
                apiDelegate.onActivityNewIntent(dataString);
            }else if(method.equals("onJoinTest")) {
                TestInfo testInfo = extras.getParcelable("joinTest");
                apiDelegate.joinTest(testInfo);
            }else if(method.equals("getTestByEVentName")) {
                // These two reads need no controller: they return the stored strings, or "" when
                // nothing is stored, even before METHOD_INIT.
                String joinTestList = IdStore.getSharedString(getContext(), appkey, "join_abtest_testList", "");
                String cachedTests = IdStore.getSharedString(getContext(), appkey, "abtest_cachedTests", "");
                ret.putString("testList", joinTestList);
                ret.putString("tests", cachedTests);
            }else if(method.equals("getTestList")) {
                String joinTestList = IdStore.getSharedString(getContext(), appkey, "join_abtest_testList", "");
                ret.putString("testList", joinTestList);
            }
            ABTestLog.debug("call method:" + method +",extras= " +extras);
        } catch (Throwable e) {
            // The throwable goes back to the caller in the bundle under "ex" instead of being
            // thrown.
            ret.putSerializable("ex", e);
            ABTestLog.error(String.format("execute call:%s error.", method), e);
        }

        return ret;
    }

    /**
     * Only call is used; the table-style methods return 0 or null and store nothing.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
                      String[] selectionArgs) {
        return 0;
    }
}
