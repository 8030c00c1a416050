/*
 * Base class for background tasks: subclasses put their work in doWork. run catches anything
 * doWork throws, errors included, and only logs it, so the exception never reaches the executor
 * thread. The int result of doWork is discarded.
 */
package com.qihoo.antispam.holmes.cloud;

import android.os.Build;

import com.qihoo.antispam.holmes.config.SdkConstants;
import com.qihoo.antispam.util.HolmesLogger;

import java.io.IOException;
import java.util.concurrent.ExecutionException;

import org.json.JSONException;

public abstract class SafeRunnable implements Runnable {

    public abstract int doWork() throws IOException, InterruptedException, ExecutionException, JSONException;

    public void reportError(Throwable e) {
        HolmesLogger.error(e, "execute runnable error.");
        // The message combines the SDK version, device model and OS version with the error, but it
        // is only logged, not sent.
        String OsVersion = Build.VERSION.RELEASE;
        String sdkVersion = SdkConstants.sdkVersion;
        String modleName = Build.MODEL;
        String errorString = e.toString();
        String errMsg = "SafeRunnableerror:sdkver:"+ sdkVersion +":Devicemodel:" +
                modleName + ":OsVersion:"+ OsVersion +":error:" + errorString;
        HolmesLogger.error(null, "SafeRunnableerror：%s", errMsg);
    }

    @Override
    public void run() {
        try {
            doWork();
        } catch (Throwable e) {
            reportError(e);
        }
    }
}
