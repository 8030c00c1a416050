// Stand-in for the native crash collector's loader class (outside jar), the Java half of
// libqhsdk-crash.so (stubs/native/qhsdk-crash.c). NativeModule calls it reflectively after
// System.loadLibrary("qhsdk-crash").
package com.qh.sdk.report.crash;

import android.os.Environment;

import java.io.File;

public class NativeLoader {

    /** @param path the app's files directory as "<package>/files", under the device's app data root */
    public static void initNativeCrashCollect(String path) {
        File dir = new File(new File(Environment.getDataDirectory(), "data"), path);
        nativeInit(new File(dir, "_ccrash.dmp").getPath());
    }

    private static native void nativeInit(String dumpPath);
}
