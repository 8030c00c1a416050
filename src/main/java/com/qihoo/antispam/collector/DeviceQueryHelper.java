package com.qihoo.antispam.collector;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.qihoo.antispam.util.ConfigValueReader;
import com.qihoo.antispam.util.DeviceInfo2;
import com.qihoo.antispam.util.IoUtils;
import com.qihoo.antispam.util.PermissionUtils;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

/**
 * Telephony ids, package gids, accessibility services and shell output for the Holmes report.
 * The SIM ids need READ_PHONE_STATE (and a privileged app from Android 10 on); without it, or on
 * any failure, a getter gives "" or an empty list.
 */
@SuppressLint({"MissingPermission", "HardwareIds"})
public class DeviceQueryHelper {
    // Null when READ_PHONE_STATE is missing; callers then give "" or skip the slot loop, and never
    // call into telephony.
    private static TelephonyManager telephony(Context context) {
        if (!PermissionUtils.hasPermission(context, Manifest.permission.READ_PHONE_STATE)) {
            return null;
        }
        return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    private static String orEmpty(String value) {
        return value == null ? "" : value;
    }

    /**
     * The MEIDs of the phone slots, then the one DeviceInfo2 caches.
     */
    public static List<String> getMeids(Context context) {
        List<String> ids = new ArrayList<>();
        TelephonyManager tm = telephony(context);
        // getMeid(int) exists from API 26; below that only the cached id is returned.
        if (tm != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            for (int slot = 0; slot < tm.getPhoneCount(); slot++) {
                // Each slot has its own catch, so one failing slot does not drop the others.
                try {
                    String meid = tm.getMeid(slot);
                    if (!TextUtils.isEmpty(meid)) {
                        ids.add(meid);
                    }
                } catch (Exception e) {
                }
            }
        }
        String cached = DeviceInfo2.getMeid(context);
        // The cached id goes last, and only when no slot gave the same value, so it never appears
        // twice.
        if (!TextUtils.isEmpty(cached) && !ids.contains(cached)) {
            ids.add(cached);
        }
        return ids;
    }

    /** The subscriber id (IMSI). */
    public static String getSubscriberId(Context context) {
        try {
            TelephonyManager tm = telephony(context);
            return tm == null ? "" : orEmpty(tm.getSubscriberId());
        } catch (Exception e) {
            return "";
        }
    }

    /** The SIM operator's name. */
    public static String getSimOperatorName(Context context) {
        try {
            // Unlike the other getters this one skips the permission check; a null service lands
            // in the catch and gives "".
            return orEmpty(((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getSimOperatorName());
        } catch (Exception e) {
            return "";
        }
    }

    /** The phone number of line 1. */
    public static String getLine1Number(Context context) {
        try {
            TelephonyManager tm = telephony(context);
            return tm == null ? "" : orEmpty(tm.getLine1Number());
        } catch (Exception e) {
            return "";
        }
    }

    /** The SIM serial number (ICCID). */
    public static String getSimSerialNumber(Context context) {
        try {
            TelephonyManager tm = telephony(context);
            return tm == null ? "" : orEmpty(tm.getSimSerialNumber());
        } catch (Exception e) {
            return "";
        }
    }

    /** The software version of the device (IMEI SV). */
    public static String getDeviceSoftwareVersion(Context context) {
        try {
            TelephonyManager tm = telephony(context);
            return tm == null ? "" : orEmpty(tm.getDeviceSoftwareVersion());
        } catch (Exception e) {
            return "";
        }
    }

    /** The voice mail number. */
    public static String getVoiceMailNumber(Context context) {
        try {
            TelephonyManager tm = telephony(context);
            return tm == null ? "" : orEmpty(tm.getVoiceMailNumber());
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * The wlan0 IPv6 address as `ip` prints it, for when the interface list gives none.
     */
    public static String getWlanIpv6Address() {
        // When ip cannot run, runCommand gives "" and that is what extractAddressSegment parses.
        return ConfigValueReader.extractAddressSegment(runCommand("ip -6 addr show wlan0"), "inet6 ");
    }

    /** The visible cells, in JSON form. */
    public static JSONArray getCellInfosJson(Context context) {
        // If nothing created the provider before, this call also starts the sensors and the cell
        // monitor.
        return AppSensorDataProvider.getInstance(context).getCellCollector().getCellInfos(true);
    }

    /** Milliseconds since boot. */
    public static long getElapsedRealtime() {
        return SystemClock.elapsedRealtime();
    }

    /** The app's supplementary group ids. */
    public static List<Integer> getGids(Context context) {
        List<Integer> gids = new ArrayList<>();
        try {
            // Any failure, including a missing package, leaves the list empty, and null gids give
            // an empty list too.
            int[] ids = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_GIDS).gids;
            if (ids != null) {
                for (int id : ids) {
                    gids.add(id);
                }
            }
        } catch (Exception e) {
        }
        return gids;
    }

    /** The enabled accessibility services (component names). */
    public static List<String> getAccessibilityServices(Context context) {
        List<String> services = new ArrayList<>();
        String value = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
        if (!TextUtils.isEmpty(value)) {
            // The setting is colon-separated; empty pieces are dropped, e.g. "a/.S::b/.T:" gives
            // two entries.
            for (String service : value.split(":")) {
                if (!service.isEmpty()) {
                    services.add(service);
                }
            }
        }
        return services;
    }

    /**
     * Runs a shell command and returns what it printed, "" when it cannot run.
     */
    public static String runCommand(String command) {
        Process process = null;
        try {
            // exec(String) splits the command on whitespace and runs no shell, so pipes and quotes
            // are not interpreted.
            process = Runtime.getRuntime().exec(command);
            InputStream in = process.getInputStream();
            // stdout is read to its end before waitFor, so the process cannot stall on a full
            // output pipe while we wait.
            String text = IoUtils.readStreamText(in);
            in.close();
            process.waitFor();
            // Output is trimmed, and a null read gives "".
            return text == null ? "" : text.trim();
        } catch (Exception e) {
            return "";
        } finally {
            if (process != null) {
                // destroy runs on every path, including after an exception or an interrupt.
                process.destroy();
            }
        }
    }
}
