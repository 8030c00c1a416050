package com.qihoo.antispam.holmes.config;

import android.Manifest;

/**
 * The permissions the collector reads device fields under. A newly granted one triggers an upload.
 */
public class PermissionConfig {
    /**
     * A permission left out of this list does not trigger an upload when it is granted.
     */
    public static String[] permissions = {
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.ACCESS_FINE_LOCATION
    };
}
