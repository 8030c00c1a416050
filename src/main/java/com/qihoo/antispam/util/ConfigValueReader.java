/*
 * Reads device state for a report: selected system settings, ringer mode, GPS status, telephony
 * device ids, sensors and a non-loopback IPv6 address, plus a long value kept in the "holmes"
 * SharedPreferences. Every method except getLong and putLong first calls PatchProxy.proxy with its
 * own index and signature. If the result is marked supported, the patched value is returned
 * instead of running the built-in body. The built-in bodies catch failures and return a fallback
 * (0, -1, false, "", an empty collection, or null for sensors). getWifiMacs and getCellIds have no
 * built-in body.
 */
package com.qihoo.antispam.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.media.AudioManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.qihoo.antispam.robust.ChangeQuickRedirect;
import com.qihoo.antispam.robust.PatchProxy;
import com.qihoo.antispam.robust.PatchProxyResult;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * Device settings, ids and addresses for the Holmes report, and the per-appKey upload counter.
 */
public class ConfigValueReader {
    /**
     * Handed to every PatchProxy.proxy call along with the method's index and parameter types.
     */
    public static ChangeQuickRedirect changeQuickRedirect;
    public static int initialValue = 0;


    /**
     * Only six names are read: screen_off_timeout and accelerometer_rotation from Settings.System,
     * and the other four from Settings.Secure. Any other name, a missing setting or a null name
     * returns 0. A returned 0 therefore cannot be told apart from a setting that is actually 0.
     */
    @SuppressLint("NewApi")
    public static int getSettingInt(Context context, String name) {
        PatchProxyResult pathProxyResult = PatchProxy.proxy(new Object[]{context, name}, null, changeQuickRedirect, true, 391, new Class[]{Context.class, String.class}, Integer.TYPE);
        if (pathProxyResult.isSupported) {
            return ((Integer) pathProxyResult.result).intValue();
        }
        int value = 0;
        int type = -1;
        try {
            if (name.equals("screen_off_timeout")) {
                type = 0;
            } else if (name.equals("accelerometer_rotation")) {
                type = 1;
            } else if (name.equals("lock_pattern_autolock")) {
                type = 2;
            } else if (name.equals("accessibility_enabled")) {
                type = 3;
            } else if (name.equals("adb_enabled")) {
                type = 4;
            } else if (name.equals("usb_mass_storage_enabled")) {
                type = 5;
            }
            if (type == 0 || type == 1) {
                value = Settings.System.getInt(context.getContentResolver(), name);
            } else if (type == 2 || type == 3 || type == 4 || type == 5) {
                value = Settings.Secure.getInt(context.getContentResolver(), name);
            }
        } catch (Exception e) {
        }
        return value;
    }

    /**
     * Returns -1 when the audio service is unavailable or the call throws; otherwise returns the
     * AudioManager ringer mode constant.
     */
    public static int getRingerMode(Context context) {
        PatchProxyResult pathProxyResult = PatchProxy.proxy(new Object[]{context}, null, changeQuickRedirect, true, 393, new Class[]{Context.class}, Integer.TYPE);
        if (pathProxyResult.isSupported) {
            return ((Integer) pathProxyResult.result).intValue();
        }
        try {
            return ((AudioManager) context.getSystemService("audio")).getRingerMode();
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * The TreeSet keeps ids sorted and drops duplicates. From O on, the SIM slot count chooses the
     * path: below 1 returns an empty set at once, exactly 1 uses the default-slot id, and more
     * than 1 reads slots 0 and 1 only. Below O the default id is added and then cleared, and slots
     * 0 and 1 are read instead.
     */
    public static Set getDeviceIds(Context context) {
        PatchProxyResult pathProxyResult = PatchProxy.proxy(new Object[]{context}, null, changeQuickRedirect, true, 394, new Class[]{Context.class}, Set.class);
        if (pathProxyResult.isSupported) {
            return (Set) pathProxyResult.result;
        }
        Set<String> deviceInfos = new TreeSet<>();
        TelephonyManager tm = (TelephonyManager) context.getSystemService("phone");
        // Java assertions are off unless enabled, so a null manager passes here. From O on,
        // getPhoneCount then throws, the exception is caught, and the default-id fallback applies.
        assert tm != null;
        try {
            String deviceId;
            String deviceId2;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                deviceId2 = DeviceInfo2.getDefaultDeviceId(context);
                if (!TextUtils.isEmpty(deviceId2)) {
                    deviceInfos.add(deviceId2);
                }
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                int numberOfSims = tm.getPhoneCount();
                if (numberOfSims < 1) {
                    return deviceInfos;
                } else if (numberOfSims > 1) {
                    deviceId2 = DeviceInfo2.getDeviceIdCompat(context, 0);
                    deviceId = DeviceInfo2.getDeviceIdCompat(context, 1);
                    // Different ids, or a single readable one, are each added; equal ids are added
                    // once. Slots giving "A" and "" add only "A".
                    if (TextUtils.isEmpty(deviceId2) || TextUtils.isEmpty(deviceId) || !deviceId2.equals(deviceId)) {
                        if (!TextUtils.isEmpty(deviceId2)) {
                            deviceInfos.add(deviceId2);
                        }
                        if (!TextUtils.isEmpty(deviceId)) {
                            deviceInfos.add(deviceId);
                        }
                    } else if (!TextUtils.isEmpty(deviceId2)) {
                        deviceInfos.add(deviceId2);
                    }
                } else {
                    deviceId2 = DeviceInfo2.getDeviceIdCompatDefault(context);
                    if (!TextUtils.isEmpty(deviceId2)) {
                        deviceInfos.add(deviceId2);
                    }
                }
            } else {
                // This discards the default id added above, so below O the result comes from slots
                // 0 and 1.
                if (!deviceInfos.isEmpty()) {
                    deviceInfos.clear();
                }
                deviceId2 = DeviceInfo2.getDeviceIdCompat(context, 0);
                deviceId = DeviceInfo2.getDeviceIdCompat(context, 1);
                if (TextUtils.isEmpty(deviceId2) || TextUtils.isEmpty(deviceId) || !deviceId2.equals(deviceId)) {
                    if (!TextUtils.isEmpty(deviceId2)) {
                        deviceInfos.add(deviceId2);
                    }
                    if (!TextUtils.isEmpty(deviceId)) {
                        deviceInfos.add(deviceId);
                    }
                } else if (!TextUtils.isEmpty(deviceId2)) {
                    deviceInfos.add(deviceId2);
                }
            }
        } catch (SecurityException e) {
            HolmesLogger.error(e, e.toString());
        } catch (Exception e2) {
            HolmesLogger.error(e2, e2.toString());
        }
        // The fallback also runs after a caught exception, but not after the early return for zero
        // SIM slots.
        if (deviceInfos.isEmpty()) {
            String defaultId = DeviceInfo2.getDefaultDeviceId(context);
            if (!TextUtils.isEmpty(defaultId)) {
                deviceInfos.add(defaultId);
            }
        }
        return deviceInfos;
    }

    /**
     * Without a patch result this always returns a new empty set.
     */
    public static Set getWifiMacs(Context context) {
        PatchProxyResult pathProxyResult = PatchProxy.proxy(new Object[]{context}, null, changeQuickRedirect, true, 395, new Class[]{Context.class}, Set.class);
        return pathProxyResult.isSupported ? (Set) pathProxyResult.result : new TreeSet();
    }

    /**
     * Without a patch result this always returns a new empty set.
     */
    public static Set getCellIds(Context context) {
        PatchProxyResult pathProxyResult = PatchProxy.proxy(new Object[]{context}, null, changeQuickRedirect, true, 397, new Class[]{Context.class}, Set.class);
        return pathProxyResult.isSupported ? (Set) pathProxyResult.result : new TreeSet();
    }

    public static List getSensorList(Context context) {
        PatchProxyResult pathProxyResult = PatchProxy.proxy(new Object[]{context}, null, changeQuickRedirect, true, 399, new Class[]{Context.class}, List.class);
        if (pathProxyResult.isSupported) {
            return (List) pathProxyResult.result;
        }
        try {
            // TYPE_ALL requests sensors of every type. Returns null, not an empty list, when the lookup
            // throws.
            return ((SensorManager) context.getSystemService("sensor")).getSensorList(Sensor.TYPE_ALL);
        } catch (Exception e) {
            HolmesLogger.error(e, e.toString());
            return null;
        }
    }

    /**
     * Follows the same slot logic as getDeviceIds, but uses an ArrayList, so insertion order is
     * kept and duplicates are possible. From O on, the id from getDeviceIdFromProvider is appended
     * after the slot ids and may repeat one of them. Nothing is added as a fallback when the list
     * ends up empty.
     */
    public static ArrayList getPhoneIds(Context context) {
        PatchProxyResult pathProxyResult = PatchProxy.proxy(new Object[]{context}, null, changeQuickRedirect, true, 400, new Class[]{Context.class}, ArrayList.class);
        if (pathProxyResult.isSupported) {
            return (ArrayList) pathProxyResult.result;
        }
        String deviceId;
        ArrayList<String> deviceInfos = new ArrayList<>();
        TelephonyManager tm = (TelephonyManager) context.getSystemService("phone");
        assert tm != null;
        try {
            String id;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                deviceId = DeviceInfo2.getDefaultDeviceId(context);
                if (!TextUtils.isEmpty(deviceId)) {
                    deviceInfos.add(deviceId);
                }
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                int simCount = tm.getPhoneCount();
                if (simCount < 1) {
                    return deviceInfos;
                }
                HolmesLogger.error(null, "simCount " + simCount);
                if (simCount > 1) {
                    deviceId = DeviceInfo2.getDeviceIdCompat(context, 0);
                    id = DeviceInfo2.getDeviceIdCompat(context, 1);
                    String virtualDevice = DeviceInfo2.getDeviceIdFromProvider(context);
                    if (TextUtils.isEmpty(deviceId) || TextUtils.isEmpty(id) || !deviceId.equals(id)) {
                        if (!TextUtils.isEmpty(deviceId)) {
                            deviceInfos.add(deviceId);
                        }
                        if (!TextUtils.isEmpty(id)) {
                            deviceInfos.add(id);
                        }
                    } else if (!TextUtils.isEmpty(deviceId)) {
                        deviceInfos.add(deviceId);
                    }
                    if (!TextUtils.isEmpty(virtualDevice)) {
                        deviceInfos.add(virtualDevice);
                    }
                } else {
                    deviceId = DeviceInfo2.getDeviceIdCompatDefault(context);
                    id = DeviceInfo2.getDeviceIdFromProvider(context);
                    if (!TextUtils.isEmpty(deviceId)) {
                        deviceInfos.add(deviceId);
                    }
                    if (!TextUtils.isEmpty(id)) {
                        deviceInfos.add(id);
                    }
                }
            } else {
                // Below O the default id added above is dropped, and slots 0 and 1 are read
                // instead.
                if (!deviceInfos.isEmpty()) {
                    deviceInfos.clear();
                }
                deviceId = DeviceInfo2.getDeviceIdCompat(context, 0);
                id = DeviceInfo2.getDeviceIdCompat(context, 1);
                if (TextUtils.isEmpty(deviceId) || TextUtils.isEmpty(id) || !deviceId.equals(id)) {
                    if (!TextUtils.isEmpty(deviceId)) {
                        deviceInfos.add(deviceId);
                    }
                    if (!TextUtils.isEmpty(id)) {
                        deviceInfos.add(id);
                    }
                } else if (!TextUtils.isEmpty(deviceId)) {
                    deviceInfos.add(deviceId);
                }
            }
        } catch (SecurityException e) {
            HolmesLogger.error(e, e.toString());
        } catch (Exception e2) {
            HolmesLogger.error(e2, e2.toString());
        }
        return deviceInfos;
    }

    /**
     * Returns false both when the gps provider is off and when the location service is missing or
     * the check throws.
     */
    public static boolean isGpsEnabled(Context context) {
        PatchProxyResult pathProxyResult = PatchProxy.proxy(new Object[]{context}, null, changeQuickRedirect, true, 392, new Class[]{Context.class}, Boolean.TYPE);
        if (pathProxyResult.isSupported) {
            return ((Boolean) pathProxyResult.result).booleanValue();
        }
        try {
            return ((LocationManager) context.getSystemService("location")).isProviderEnabled("gps");
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Cuts the string at "%wlan0", so "fe80::1%wlan0" gives "fe80::1". A string with any other
     * scope, with no scope, or a null input gives "".
     */
    public static String removeScopeId(String macAddr) {
        PatchProxyResult pathProxyResult = PatchProxy.proxy(new Object[]{macAddr}, null, changeQuickRedirect, true, 403, new Class[]{String.class}, String.class);
        if (pathProxyResult.isSupported) {
            return (String) pathProxyResult.result;
        }
        String ipv6Address = "";
        try {
            if (macAddr.contains("%wlan0")) {
                return macAddr.substring(0, macAddr.indexOf("%wlan0"));
            }
            return ipv6Address;
        } catch (Exception e) {
            return ipv6Address;
        }
    }

    /**
     * Each pass skips past the next flag and keeps the text up to the following "/64", so the
     * segment after the last flag wins. With flag "inet6 ", "inet6 fe80::1/64 x inet6 2001::2/64"
     * returns "2001::2". A flag not followed by "/64" makes substring throw, and the previous
     * round's value (or "") is returned.
     */
    public static String extractAddressSegment(String macAddr, String flag) {
        PatchProxyResult pathProxyResult = PatchProxy.proxy(new Object[]{macAddr, flag}, null, changeQuickRedirect, true, 404, new Class[]{String.class, String.class}, String.class);
        if (pathProxyResult.isSupported) {
            return (String) pathProxyResult.result;
        }
        String prefix = "/64";
        String ipv6Address = "";
        try {
            while (macAddr.contains(flag)) {
                macAddr = macAddr.substring(macAddr.indexOf(flag) + flag.length());
                ipv6Address = macAddr.substring(0, macAddr.indexOf(prefix));
            }
            return ipv6Address;
        } catch (Exception e) {
            return ipv6Address;
        }
    }

    /**
     * Scans interfaces and their addresses in enumeration order. It returns the first non-loopback
     * IPv6 address that removeScopeId keeps, which is one scoped to wlan0, with the scope removed.
     * Returns "" when nothing matches or enumeration fails.
     */
    public static String getIpv6Address() {
        PatchProxyResult pathProxyResult = PatchProxy.proxy(new Object[0], null, changeQuickRedirect, true, 405, new Class[0], String.class);
        if (pathProxyResult.isSupported) {
            return (String) pathProxyResult.result;
        }
        String ipv6Address = "";
        try {
            Enumeration<NetworkInterface> networkInterfaces = NetworkInterface.getNetworkInterfaces();
            while (networkInterfaces.hasMoreElements()) {
                Enumeration inetAddresses = ((NetworkInterface) networkInterfaces.nextElement()).getInetAddresses();
                while (true) {
                    if (!inetAddresses.hasMoreElements()) {
                        break;
                    }
                    InetAddress inetAddress = (InetAddress) inetAddresses.nextElement();
                    if (!inetAddress.isLoopbackAddress() && (inetAddress instanceof Inet6Address)) {
                        ipv6Address = removeScopeId(inetAddress.getHostAddress());
                        if (!TextUtils.isEmpty(ipv6Address)) {
                            break;
                        }
                    }
                }
                // The inner break only ends this interface's addresses; this check stops the scan
                // of the remaining interfaces.
                if (!TextUtils.isEmpty(ipv6Address)) {
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ipv6Address;
    }

    /**
     * Upload counter kept per appKey in the "holmes" preferences; 0 before the first upload.
     */
    public static long getLong(Context context, String key) {
        return context.getSharedPreferences("holmes", Context.MODE_PRIVATE).getLong(key, 0L);
    }

    /**
     * apply() updates the in-memory preferences at once and writes to disk asynchronously. A
     * getLong right after sees the new value, but a process death before the write can lose it.
     */
    public static void putLong(Context context, String key, long value) {
        context.getSharedPreferences("holmes", Context.MODE_PRIVATE).edit().putLong(key, value).apply();
    }
}
