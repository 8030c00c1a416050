package com.qihoo.antispam.util;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * The one permission check of the SDK: whether the app holds a permission now (granted, not only
 * requested). Any failure counts as not granted.
 */
public class PermissionUtils {

    public static boolean hasPermission(Context context, String permission) {
        try {
            // Asks by package name, so the answer holds for the whole app; any Throwable, not only
            // Exception, reads as false.
            return context.getPackageManager().checkPermission(permission, context.getPackageName())
                    == PackageManager.PERMISSION_GRANTED;
        } catch (Throwable e) {
            return false;
        }
    }
}
