/*
 * Tracks, for each entry of PermissionConfig.permissions, whether it is granted (1) or not (0).
 * This lets callers find permissions granted since the last check and store the states as a
 * comma-separated string.
 */
package com.qihoo.antispam.holmes.cloud;

import android.content.Context;
import android.text.TextUtils;

import com.qihoo.antispam.holmes.config.PermissionConfig;
import com.qihoo.antispam.util.PermissionUtils;

import java.util.ArrayList;

public class ItemStates {
    public static int[] states = new int[PermissionConfig.permissions.length]; // default set 0


    public static boolean initialized = false;
    public static Context appContext;

    public static void init(Context context) {

        if (initialized) {
            return;
        }
        appContext = context;  // 存储全局Context

        for (int i = 0; i < states.length; i ++) {
            states[i] = 0;
        }
    }

    /** 串行化当前状态 */
    public static String serializeStates() {
        // For example, three entries give "1,0,1".
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < states.length; i++) {
            builder.append(states[i]);
            if (i + 1 < states.length) builder.append(",");
        }

        return builder.toString();
    }


    /** 刷新状态，并返回新获得权限的 idx */
    public static ArrayList refreshStates() {
        // Returns the indices that went from not granted to granted. Revoked ones drop back to 0
        // without being reported, so a later grant is reported again. Needs appContext from init.
        ArrayList ret = new ArrayList();
        for (int i = 0; i < states.length; i ++) {
            boolean hasPerm = PermissionUtils.hasPermission(appContext, PermissionConfig.permissions[i]);
            if (hasPerm && 1 != states[i]) {
                states[i] = 1;
                ret.add(i);
                continue;
            }

            if (!hasPerm) states[i] = 0;
        }

        return ret;
    }


    public static void loadStates(String str) {
        if (TextUtils.isEmpty(str)) return;

        // Any token other than "0" counts as granted, e.g. "0,1,x" gives 0,1,1. Extra tokens are
        // ignored, and missing ones leave the current value.
        String[] items = str.split(",");
        for (int i = 0; i < items.length && i < states.length; i++) {
            states[i] = !items[i].equalsIgnoreCase("0") ? 1 : 0;
        }
    }
}
