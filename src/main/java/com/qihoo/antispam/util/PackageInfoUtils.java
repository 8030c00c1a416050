package com.qihoo.antispam.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;

/**
 * Package facts of the host app for the Holmes report (the PackageInfo key group): signatures,
 * version, install times, installer and target SDK, read through PackageManager. A failed lookup
 * gives null, "" or 0.
 */
public class PackageInfoUtils {
    /**
     * Always the app's own package; every caller still catches NameNotFoundException.
     */
    private static PackageInfo packageInfo(Context context, int flags) throws PackageManager.NameNotFoundException {
        return context.getPackageManager().getPackageInfo(context.getPackageName(), flags);
    }

    @SuppressWarnings("deprecation")
    public static Signature[] getSignatures(Context context, String packageName) {
        try {
            // packageName may name any app; an unknown one, or from API 30 one hidden by package
            // visibility rules, gives null.
            return context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_SIGNATURES).signatures;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The app's version code.
     */
    @SuppressWarnings("deprecation")
    public static long getAppCode(Context context) {
        try {
            PackageInfo info = packageInfo(context, 0);
            // From API 28 the long code carries versionCodeMajor in the upper 32 bits, so major 1
            // with versionCode 5 reads 4294967301. Older devices widen the int.
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? info.getLongVersionCode() : info.versionCode;
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * First install time (ms).
     */
    public static long getFirstInstallTime(Context context) {
        try {
            // Epoch milliseconds, equal to lastUpdateTime when the app was never updated; 0 means
            // the lookup failed.
            return packageInfo(context, 0).firstInstallTime;
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Last update time (ms).
     */
    public static long getLastUpdateTime(Context context) {
        try {
            return packageInfo(context, 0).lastUpdateTime;
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * The package that installed the app, "" when unknown (sideloaded or adb).
     */
    @SuppressWarnings("deprecation")
    public static String getInstallerPackageName(Context context) {
        try {
            String installer = context.getPackageManager().getInstallerPackageName(context.getPackageName());
            return installer == null ? "" : installer;
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * The app's version name.
     */
    public static String getVersionName(Context context) {
        try {
            String name = packageInfo(context, 0).versionName;
            return name == null ? "" : name;
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * The SDK level the app targets.
     */
    public static int getTargetSdkVersion(Context context) {
        // Read from ApplicationInfo with no package lookup, so nothing here needs catching.
        return context.getApplicationInfo().targetSdkVersion;
    }

    /**
     * Number of launcher activities installed on the device.
     */
    public static int countLauncherActivities(Context context) {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // Counts activities, not apps, and from API 30 only packages visible to this app. Not
        // caught: a PackageManager failure reaches the caller.
        return context.getPackageManager().queryIntentActivities(launcher, 0).size();
    }
}
