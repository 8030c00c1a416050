/*
 * Builds one JSON object of device, network, build, display, package, settings and CPU attributes
 * for a detection run. collectDeviceInfo runs each collector in turn on a single shared
 * JSONObject. Each collector first asks obtainFieldsByClassType which field names the config in
 * CloudConfigUpdater.devicesInfo enables for its section and class, command or path value. It then
 * switches over those names in config order and writes one key per recognized name. Names no case
 * matches write nothing, and a field the config leaves out or flags off is never read. Keys
 * written before a failure stay in the object.
 */
package com.qihoo.antispam.holmes.info;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.Signature;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;

import com.qihoo.antispam.collector.AppSensorDataProvider;
import com.qihoo.antispam.collector.DeviceQueryHelper;
import com.qihoo.antispam.util.DeviceInfo2;
import com.qihoo.antispam.util.ConfigValueReader;
import com.qihoo.antispam.util.HolmesLogger;
import com.qihoo.antispam.util.HashUtils;
import com.qihoo.antispam.util.NetworkUtils;
import com.qihoo.antispam.util.PackageInfoUtils;
import com.qihoo.antispam.util.ReportUtils;
import com.qihoo.antispam.holmes.config.DetectConfig;
import com.qihoo.antispam.holmes.battery.BatteryReceiver;
import com.qihoo.antispam.holmes.cloud.CloudConfigUpdater;
import com.qihoo.antispam.holmes.cloud.NetExpStats;
import com.qihoo.antispam.holmes.cloud.PeriodicTask;
import com.qihoo.antispam.holmes.adsdk.AdSdkInfo;
import com.qihoo.antispam.holmes.storage.LocalStore;
import com.qihoo.antispam.holmes.info.qdasoaid.OAIDAIDLLoader;
import com.qihoo360.ld.sdk.LDSdk;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holmes - 设备调查用该类收集采集到的信息,该类总入口调用collectDeviceInfo,来做其他设备信息调查
 */
public class DeviceInfoCollector {
    /**
     * Top-level section names in the config. Entries under class_field are matched on the class
     * key, entries under commands on the command key, and entries under filescpu on the path key.
     */
    public static final String JSON_FIELD_CLASS_FIELD = "class_field";

    public static final String JSON_FIELD_COMMANDS = "commands";

    public static final String JSON_FIELD_FILESCPU = "filescpu";

    /**
     * Keys inside one config entry. class, command or path selects the entry, and fields holds its
     * "name:flag" strings.
     */
    public static final String JSON_KEY_CLASS = "class";

    public static final String JSON_KEY_FIELDS = "fields";

    public static final String JSON_KEY_COMMAND = "command";

    public static final String JSON_KEY_PATH = "path";


    /**
     * Values compared against an entry's class, command or path key, only as exact strings.
     * IntegralwallAPP and applists are the types collectAppListInfo looks up.
     */
    public static final String JSON_CLASS_IntegralwallAPP = "IntegralwallAPP";

    public static final String JSON_CLASS_TELEPHONY_MANAGER = "TelephonyManager";

    public static final String JSON_CLASS_BATTERY_MANAGER = "BatteryManager";

    public static final String JSON_CLASS_BUILD = "Build";

    public static final String JSON_CLASS_DISPLAY_METRICS = "DisplayMetrics";

    public static final String JSON_CLASS_PACKAGE_MANAGER = "PackageManager";

    public static final String JSON_CLASS_SYSTEM_SETTINGS = "Settings.System.getString";

    public static final String JSON_CLASS_SETTINGS_LIST_GLOBAL = "settings list global";

    public static final String JSON_CLASS_APPLISTS = "applists";
    
    public static final String JSON_CLASS_CPU_INFO = "/proc/cpuinfo";
    
    public static final String JSON_CLASS_CPU = "/sys/devices/system/cpu/";
    
    /**
     * Besides naming the config entry, this same string is the shell command that nq82 runs.
     */
    public static final String JSON_CLASS_GET_PROP = "getprop";

    /**
     * Collectors run in a fixed order, and all of them write into the same object. Most collectors
     * catch their own throwables, so this outer catch only sees what escapes them. Examples are a
     * failure in obtainFieldsByClassType that is not a JSONException, or a resources lookup that
     * runs outside a collector's try. Such a throw skips every collector after it, and the object
     * is still returned with whatever was already written.
     */
    public static JSONObject collectDeviceInfo(Context context, DetectConfig detectConfig) {
        JSONObject jSONObject = new JSONObject();
        try {
            collectTelephonyInfo(context, detectConfig, jSONObject);
            collectBatteryInfo(context, jSONObject);
            collectBuildInfo(jSONObject);
            collectCpuModelInfo(context, jSONObject);
            collectCpuCoresInfo(jSONObject);
            collectDisplayMetricsInfo(context, jSONObject);
            collectGlobalSettingsInfo(context, jSONObject);
            collectPropertiesInfo(jSONObject);
            collectPackageInfo(context, jSONObject);
            collectSystemSettingsInfo(context, jSONObject);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        // Logged whether or not a collector threw.
        HolmesLogger.debug(null, "%s", "collectDeviceInfo out");
        return jSONObject;
    }

    /**
     * Handles far more than telephony: hashed identifiers, SIM and network values, sensor and cell
     * data, OAID, traffic counters, app state and values kept by LocalStore. One try wraps the
     * whole loop, so a throw in any case ends the remaining fields of this collector. The keys
     * already written stay in place.
     */
    public static void collectTelephonyInfo(final Context context, final DetectConfig detectConfig, JSONObject jSONObject) {
        List<String> fields = obtainFieldsByClassType(JSON_FIELD_CLASS_FIELD, JSON_KEY_CLASS, JSON_CLASS_TELEPHONY_MANAGER);
        HolmesLogger.debug(null, "collectTelephonyInfo attrs=%s", fields.toString());
        if (fields.size() > 0) {
            try {
                for (String field : fields) {
                    JSONArray jSONArray;
                    // Reset for every field, but only nq90 reads it.
                    boolean enabled = true;
                    Number dbm;
                   
                    switch (field) {
                        // Each phone id is concatenated with the Android ID and the filtered
                        // serial, then hashed to MD5 hex. For example, ids [A, B] give two
                        // entries, md5(A+aid+serial) and md5(B+aid+serial). An empty serial, or
                        // "unknown" in any case, contributes nothing to the concatenation.
                        case "$m2":
                            String androidId = DeviceInfo2.getAndroidId(context);
                            String serial = DeviceInfo2.getSerial(context);
                            if (TextUtils.isEmpty(serial) || serial.equalsIgnoreCase("unknown")) {
                                serial = "";
                            }
                            List items = ConfigValueReader.getPhoneIds(context);
                            jSONArray = new JSONArray();
                            Iterator it = items.iterator();
                            while (it.hasNext()) {
                                jSONArray.put(HashUtils.md5Hex((((String) it.next()) + androidId) + serial));
                            }
                            // Both branches store the same array, so an empty result is written as
                            // [] rather than left out. The same shape repeats in the other
                            // array-valued cases below.
                            if (jSONArray.length() == 0) {
                                jSONObject.put("$m2", jSONArray);
                                break;
                            }
                            jSONObject.put("$m2", jSONArray);
                            break;
                        case "qom2":
                            // qom2 is always written as an empty string, which keeps the key
                            // present. nq68 to nq71, nq86 and nq87 do the same.
                            jSONObject.put("qom2", "");
                            break;
                        case "nq2":
                            jSONObject.put("nq2", NetworkUtils.getSimCountryCode(context));
                            break;
                        case "nq3":
                            jSONObject.put("nq3", NetworkUtils.getSimOperatorCode(context));
                            break;
                        case "nq4":
                            jSONObject.put("nq4", NetworkUtils.getNetworkCountryCode(context));
                            break;
                        case "nq5":
                            jSONObject.put("nq5", NetworkUtils.getNetworkOperatorName(context));
                            break;
                        case "nq21":
                            // Integer.MAX_VALUE is mapped to -1, and any other reading is kept:
                            // 2147483647 becomes -1, while -85 stays -85. An int widened to long
                            // can never equal Long.MAX_VALUE, so only the Integer.MAX_VALUE test
                            // can match.
                            dbm = Integer.valueOf(NetworkUtils.getCellSignalStrength(context));
                            if (dbm.intValue() == Integer.MAX_VALUE || dbm.intValue() == Long.MAX_VALUE || dbm.intValue() == Integer.MAX_VALUE) {
                                dbm = Integer.valueOf(-1);
                            }
                            jSONObject.put("nq21", dbm.intValue());
                            break;
                        case "nq22":
                            jSONObject.put("nq22", NetworkUtils.getWifiRssi(context));
                            break;
                        case "nq49":
                            HolmesLogger.debug(null, "%s", "oadi nq49");
                            // This blocks the calling thread for up to six seconds while it waits
                            // for the OAID, so this field alone can delay the whole
                            // collectDeviceInfo call. A null or empty result is written as "".
                            String oaid = OAIDAIDLLoader.getoaidSync(6, TimeUnit.SECONDS);
                            HolmesLogger.debug(null, "msoaid =%s", oaid);
                            if (TextUtils.isEmpty(oaid)) {
                                jSONObject.put("nq49", "");
                                break;
                            }
                            jSONObject.put("nq49", oaid);
                            break;
                        case "nq50":
                            // The returned values are copied one by one into a new JSONArray.
                            List sensorValues = AppSensorDataProvider.getInstance(context).getSensorCollector().drainValues();
                            jSONArray = new JSONArray();
                            for (int i = 0; i < sensorValues.size(); i++) {
                                jSONArray.put(sensorValues.get(i));
                            }
                            if (jSONArray.length() == 0) {
                                jSONObject.put("nq50", jSONArray);
                                break;
                            }
                            jSONObject.put("nq50", jSONArray);
                            break;
                        case "nq51":
                            // The monitor's records are stored as the JSONArray the call returns.
                            jSONArray = AppSensorDataProvider.getInstance(context).getCellCollector().getMonitor().takeRecords();
                            if (jSONArray.length() == 0) {
                                jSONObject.put("nq51", jSONArray);
                                break;
                            }
                            jSONObject.put("nq51", jSONArray);
                            break;
                        case "nq52":
                            jSONArray = AppSensorDataProvider.getInstance(context).getSensorList().toJsonArray();
                            if (jSONArray.length() == 0) {
                                jSONObject.put("nq52", jSONArray);
                                break;
                            }
                            jSONObject.put("nq52", jSONArray);
                            break;
                        case "nq55":
                            // Written as whatever count the provider reports.
                            jSONObject.put("nq55", AppSensorDataProvider.getInstance(context).getSensorTypeCount());
                            break;
                        case "jab":
                            jSONArray = new JSONArray();
                            // Ids equal to "0" or "00000000" are dropped, and the rest keep their
                            // order. For example, ["0", X] gives [X].
                            List<String> jabList = DeviceQueryHelper.getMeids(context);
                            if (!jabList.isEmpty()) {
                                for (String id : jabList) {
                                    if (!id.equals("0") && !id.equals("00000000")) {
                                        jSONArray.put(id);
                                    }
                                }
                            }
                            if (jSONArray.length() == 0) {
                                jSONObject.put("jab", jSONArray);
                                break;
                            }
                            jSONObject.put("jab", jSONArray);
                            break;
                        case "jda":
                            jSONObject.put("jda", DeviceQueryHelper.getSubscriberId(context));
                            break;
                        case "jae":
                            // This is the raw serial, with only null or empty mapped to "". Unlike
                            // $m2, "unknown" is kept here.
                            String serialValue = DeviceInfo2.getSerial(context);
                            if (TextUtils.isEmpty(serialValue)) {
                                serialValue = "";
                            }
                            jSONObject.put("jae", serialValue);
                            break;
                        case "nq57":
                            jSONObject.put("nq57", DeviceQueryHelper.getSimOperatorName(context));
                            break;
                        case "nq58":
                            String nq58Value = ConfigValueReader.getIpv6Address();
                            // Without an address from the interface list, ask `ip` for wlan0's.
                            if (TextUtils.isEmpty(nq58Value)) {
                                nq58Value = DeviceQueryHelper.getWlanIpv6Address();
                            }
                            jSONObject.put("nq58", nq58Value);
                            break;
                        case "jaa":
                            Set<String> jaaSet = ConfigValueReader.getDeviceIds(context);
                            jSONArray = new JSONArray();
                            // A null or empty id set gives [].
                            if (!(jaaSet == null || jaaSet.isEmpty())) {
                                for (String item : jaaSet) {
                                    jSONArray.put(item);
                                }
                            }
                            if (jSONArray.length() == 0) {
                                jSONObject.put("jaa", jSONArray);
                                break;
                            }
                            jSONObject.put("jaa", jSONArray);
                            break;
                        case "nq59":
                            jSONObject.put("nq59", AppSensorDataProvider.getInstance(context).getSensorCollector().toJson());
                            break;
                        case "nq60":
                            jSONArray = new JSONArray();
                            Set<String> nq60Set = ConfigValueReader.getWifiMacs(context);
                            // A null or empty MAC set gives [].
                            if (!(nq60Set == null || nq60Set.isEmpty())) {
                                for (String item : nq60Set) {
                                    jSONArray.put(item);
                                }
                            }
                            if (jSONArray.length() == 0) {
                                jSONObject.put("nq60", jSONArray);
                                break;
                            }
                            jSONObject.put("nq60", jSONArray);
                            break;
                        case "jap":
                            jSONObject.put("jap", DeviceQueryHelper.getLine1Number(context));
                            break;
                        case "jde":
                            jSONObject.put("jde", DeviceQueryHelper.getSimSerialNumber(context));
                            break;
                        case "jai":
                            jSONObject.put("jai", DeviceQueryHelper.getDeviceSoftwareVersion(context));
                            break;
                        case "jeh":
                            jSONObject.put("jeh", DeviceQueryHelper.getVoiceMailNumber(context));
                            break;
                       
                        case "nq65":
                            jSONArray = new JSONArray();
                            // The empty array created on the line above is replaced at once by the
                            // helper's result.
                            jSONArray = DeviceQueryHelper.getCellInfosJson(context);
                            if (jSONArray.length() == 0) {
                                jSONObject.put("nq65", jSONArray);
                                break;
                            }
                            jSONObject.put("nq65", jSONArray);
                            break;
                        case "nq68":
                            jSONObject.put("nq68", "");
                            break;
                        case "nq69":
                            jSONObject.put("nq69", "");
                            break;
                        case "nq70":
                            jSONObject.put("nq70", "");
                            break;
                        case "nq71":
                            jSONObject.put("nq71", "");
                            break;
                        case "nq74":
                            // The report parameter comes from detectConfig.reportParam, which
                            // collectDeviceInfo passes through.
                            jSONObject.put("nq74", ReportUtils.getReportParam(context, detectConfig.reportParam));
                            break;
                       
                        case "nq77":
                            jSONArray = AppSensorDataProvider.getInstance(context).getCellCollector().getCellInfos(false);
                            if (jSONArray.length() == 0) {
                                jSONObject.put("nq77", jSONArray);
                                break;
                            }
                            jSONObject.put("nq77", jSONArray);
                            break;
                        case "nq85":
                            jSONObject.put("nq85", DeviceInfo2.getStorageInfo(context));
                            break;
                        case "nq86":
                            jSONObject.put("nq86", "");
                            break;
                        case "nq87":
                            jSONObject.put("nq87", "");
                            break;
                        case "nq88":
                            // A stats string that is exactly {""} is replaced with {}. The value
                            // is put as a string, so it reaches the output as JSON text, not as a
                            // nested object.
                            Object getStatsJson = NetExpStats.getGetStatsJson();
                            if (getStatsJson.equals("{\"\"}")) {
                                getStatsJson = "{}";
                            }
                            jSONObject.put("nq88", getStatsJson);
                            break;
                        case "nq89":
                            // The post-request stats string is written as returned. Like nq88, it
                            // is stored as a string value.
                            getStatsJson = NetExpStats.getPostStatsJson();
                            getStatsJson.equals("{\"\"}");
                            jSONObject.put("nq89", getStatsJson);
                            break;
                        case "nq90":
                            // 1 when detectConfig.enabled is true, otherwise 0.
                            if (true != detectConfig.enabled) {
                                enabled = false;
                            }

                            jSONObject.put("nq90", enabled ? 1 : 0);
                            break;
                        case "nq97":
                            // Transmitted bytes are unboxed to a long. nq98 to nq100 store
                            // whatever the helpers return.
                            jSONObject.put("nq97", NetworkUtils.getTotalTxBytes(context).longValue());
                            break;
                        case "nq98":
                            jSONObject.put("nq98", NetworkUtils.getTotalRxBytes(context));
                            break;
                        case "nq99":
                            jSONObject.put("nq99", NetworkUtils.getMobileTxPackets(context));
                            break;
                        case "nq100":
                            jSONObject.put("nq100", NetworkUtils.getMobileRxPackets(context));
                            break;
                        case "nq101":
                            jSONObject.put("nq101", DeviceInfo2.getScreenResolution(context));
                            break;
                        case "nq102":
                            jSONObject.put("nq102", PeriodicTask.getInstance().getSamples());
                            break;
                        case "aid":
                            jSONObject.put("aid", DeviceInfo2.getAndroidId(context));
                            break;
                        case "sid":
                            // MD5 hex of the raw serial. No "unknown" filter is applied here,
                            // unlike $m2.
                            jSONObject.put("sid", HashUtils.md5Hex(DeviceInfo2.getSerial(context)));
                            break;
                        case "mid":
                            // MD5 hex of the machine id.
                            jSONObject.put("mid", HashUtils.md5Hex(DeviceInfo2.getMachineId()));
                            break;
                        case "appcode":
                            jSONObject.put("appcode", PackageInfoUtils.getAppCode(context));
                            break;
                        case "nq104":
                            // Stored as 1 or 0, the result of isAppOnForeground.
                            jSONObject.put("nq104", isAppOnForeground(context));
                            break;
                        case "nq105":
                            jSONObject.put("nq105", NetworkUtils.getNetworkGeneration(context));
                            break;
                            
                        case "nq115":
                            // AdSdkInfo is reset right after its info is read, so the next
                            // collection sees only what it holds after that reset.
                            jSONObject.put("nq115", AdSdkInfo.getInfo(context));
                            AdSdkInfo.reset();
                            break;
                        case "nq117":
                            jSONObject.put("nq117", LDSdk.getSdkVersion());

                            break;
                        case "nq118":
                            // 1 when LDSdk reports its cloud config ready, otherwise 0.
                            jSONObject.put("nq118", true == LDSdk.isCloudConfigReady() ? 1 : 0);
                            break;
                        case "nq119":
                            // nq119 to nq126 copy values kept by LocalStore as they are. Only the
                            // account-exit and page resume and pause getters take the context.
                            jSONObject.put("nq119", LocalStore.getLastAccountExit(context));
                            break;
                        case "nq120":
                            jSONObject.put("nq120", LocalStore.getLastLogin());
                            break;
                        case "nq121":
                            jSONObject.put("nq121", LocalStore.getLastLogout());
                            break;
                        case "nq122":
                            jSONObject.put("nq122", LocalStore.getLastRegistration());
                            break;
                        case "nq123":
                            jSONObject.put("nq123", LocalStore.getLastOrder());
                            break;
                        case "nq124":
                            jSONObject.put("nq124", LocalStore.getLastPageResume(context));
                            break;
                        case "nq125":
                            jSONObject.put("nq125", LocalStore.getLastPagePause(context));
                            break;
                        case "nq126":
                            jSONObject.put("nq126", LocalStore.getLastAdClick());
                            break;
                            
                        case "nq129":
                            jSONObject.put("nq129", DeviceQueryHelper.getElapsedRealtime());
                            break;
                        // A name no case matches writes nothing and moves on to the next field.
                        default:
                            break;
                            
                    }
                }
            } catch (Throwable th) {
                th.printStackTrace();
            }
        }
    }

    /**
     * Reads static Build fields into the nq17 to nq31 keys, following the config's field order.
     */
    public static void collectBuildInfo(JSONObject jSONObject) {
        List<String> fields = obtainFieldsByClassType(JSON_FIELD_CLASS_FIELD, JSON_KEY_CLASS, JSON_CLASS_BUILD);
        if (fields.size() > 0) {
            try {
                for (String field : fields) {
                    // Reset to "" for every field, so the guarded reads for nq18, nq25 and nq31
                    // fall back to an empty string when they throw.
                    Object obj = "";
                    String incremental;
                    switch (field) {
                        case "nq17":
                            jSONObject.put("nq17", Build.ID);
                            break;
                        case "nq18":
                            try {
                                obj = Build.DISPLAY;
                            } catch (Exception e) {
                            }
                            jSONObject.put("nq18", obj);
                            break;
                        case "nq19":
                            jSONObject.put("nq19", Build.PRODUCT);
                            break;
                        case "nq20":
                            jSONObject.put("nq20", Build.DEVICE);
                            break;
                        case "nq25":
                            try {
                                obj = Build.TYPE;
                            } catch (Exception e2) {
                            }
                            jSONObject.put("nq25", obj);
                            break;
                        case "nq26":
                            jSONObject.put("nq26", Build.TAGS);
                            break;
                        case "nq27":
                            jSONObject.put("nq27", Build.HOST);
                            break;
                        case "nq28":
                            jSONObject.put("nq28", Build.VERSION.CODENAME);
                            break;
                        case "nq29":
                            incremental = Build.VERSION.INCREMENTAL;
                            // An incremental value of "unknown", in any case, is written as "".
                            if (incremental.equalsIgnoreCase("unknown")) {
                                incremental = "";
                            }
                            jSONObject.put("nq29", incremental);
                            break;
                        case "nq30":
                            // The first supported ABI. A failure here is caught only by the outer
                            // catch, which ends the remaining Build fields.
                            jSONObject.put("nq30", Build.SUPPORTED_ABIS[0]);
                            break;
                        case "nq31":
                            // Devices with a single ABI keep the empty value
                            try {
                                // This catch is local, so the out-of-bounds read on a single-ABI
                                // device does not stop the fields that follow.
                                obj = Build.SUPPORTED_ABIS[1];
                            } catch (Throwable th) {
                                th.printStackTrace();
                            }
                            jSONObject.put("nq31", obj);
                            break;
                        default:
                            break;
                    }
                }
               
            } catch (Throwable th) {
                th.printStackTrace();
            }
        }
    }

    /**
     * Copies screen density and DPI values from the app's resources into nq6 to nq11.
     */
    public static void collectDisplayMetricsInfo(Context context, JSONObject jSONObject) {
        List<String> fields = obtainFieldsByClassType(JSON_FIELD_CLASS_FIELD, JSON_KEY_CLASS, JSON_CLASS_DISPLAY_METRICS);
        if (fields.size() > 0) {
            // Read once, before the loop. This call sits outside the try, so a failure here
            // reaches collectDeviceInfo's catch and skips the collectors after this one.
            DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
            try {
                for (String field : fields) {
                    switch (field) {
                        case "nq6":
                            jSONObject.put("nq6", displayMetrics.density);
                            break;
                        case "nq7":
                            jSONObject.put("nq7", displayMetrics.densityDpi);
                            break;
                        case "nq8":
                            jSONObject.put("nq8", displayMetrics.xdpi);
                            break;
                        case "nq9":
                            jSONObject.put("nq9", displayMetrics.ydpi);
                            break;
                        case "nq11":
                            jSONObject.put("nq11", displayMetrics.scaledDensity);
                            break;
                        default:
                            break;
                    }
                }
               
            } catch (Throwable th) {
                th.printStackTrace();
            }
        }
    }

    /**
     * Writes values about this app's own package: the signature hash, group ids, install and
     * update data, the installer, the version and the target SDK.
     */
    public static void collectPackageInfo(Context context, JSONObject jSONObject) {
        List<String> fields = obtainFieldsByClassType(JSON_FIELD_CLASS_FIELD, JSON_KEY_CLASS, JSON_CLASS_PACKAGE_MANAGER);
        if (fields.size() > 0) {
            try {
                for (String field : fields) {
                    JSONArray jSONArray;
                    Signature[] signatureArr;
                    
                    switch (field) {
                        case "nq15":
                            // Signatures of the running app's own package. When they are null,
                            // nq15 is left out entirely instead of being written empty.
                            signatureArr = PackageInfoUtils.getSignatures(context, context.getPackageName());
                            if (signatureArr != null) {
                                // Hashes the text that Arrays.toString builds from each element's
                                // toString, not the raw signature bytes.
                                jSONObject.put("nq15", HashUtils.md5Hex(Arrays.toString(signatureArr)));
                            }
                            break;
                        case "nq56":
                            List values = new ArrayList();
                            jSONArray = new JSONArray();
                            // The ArrayList created above is replaced by the helper's list. Each
                            // element is cast to Integer, so the array holds numbers.
                            values = DeviceQueryHelper.getGids(context);
                            if (!values.isEmpty()) {
                                Iterator it = values.iterator();
                                while (it.hasNext()) {
                                    jSONArray.put((Integer) it.next());
                                }
                            }
                            if (jSONArray.length() == 0) {
                                jSONObject.put("nq56", jSONArray);
                                break;
                            }
                            jSONObject.put("nq56", jSONArray);
                            break;
                        case "nq61":
                            jSONObject.put("nq61", PackageInfoUtils.getFirstInstallTime(context));
                            break;
                        case "nq62":
                            jSONObject.put("nq62", PackageInfoUtils.getLastUpdateTime(context));
                            break;
                        case "nq63":
                            jSONObject.put("nq63", PackageInfoUtils.getInstallerPackageName(context));
                            break;
                        case "nq75":
                            jSONArray = new JSONArray();
                            // The value is whatever collectAppListInfo returns for the applists
                            // type. nq103 does the same with the IntegralwallAPP type.
                            jSONObject.put("nq75", collectAppListInfo(context, jSONObject, "applists"));
                            break;
                        case "nq103":
                            jSONArray = new JSONArray();
                            jSONObject.put("nq103", collectAppListInfo(context, jSONObject, JSON_CLASS_IntegralwallAPP));
                            break;
                        case "nq78":
                            jSONObject.put("nq78", PackageInfoUtils.getVersionName(context));
                            break;
                        case "nq79":
                            jSONObject.put("nq79", PackageInfoUtils.getTargetSdkVersion(context));
                            break;
                        case "nq81":
                            PackageInfoUtils.countLauncherActivities(context);
                            jSONObject.put("nq81", 0);
                            break;
                        default:
                            break;
                    }
                }
               
            } catch (Throwable th) {
                th.printStackTrace();
            }
        }
    }

    /**
     * The field list for type is looked up, but the returned array is empty whether or not the list
     * has entries.
     */
    public static JSONArray collectAppListInfo(Context context, JSONObject jSONObject, String type) {
        List fields = obtainFieldsByClassType(JSON_FIELD_CLASS_FIELD, JSON_KEY_CLASS, type);
        JSONArray jSONArray = new JSONArray();
        if (fields.size() <= 0) {
            return jSONArray;
        }
        return jSONArray;
    }

    /**
     * Reads system settings through ConfigValueReader, plus the build display id, into the nq10 to
     * nq83 keys.
     */
    public static void collectSystemSettingsInfo(Context context, JSONObject jSONObject) {
        List<String> fields = obtainFieldsByClassType(JSON_FIELD_CLASS_FIELD, JSON_KEY_CLASS, JSON_CLASS_SYSTEM_SETTINGS);
        if (fields.size() > 0) {
            try {
                for (String field : fields) {
                    JSONArray jSONArray;
                    // Reset to false for every field, so nq23 and nq47 are true only when their
                    // setting reads exactly 1. Any other value, including 0, gives false.
                    boolean enabled = false;
                    
                    switch (field) {
                        case "nq10":
                            // The screen-off timeout is written as the int the reader returns.
                            // nq24 and nq83 are handled the same way.
                            jSONObject.put("nq10", ConfigValueReader.getSettingInt(context, "screen_off_timeout"));
                            break;
                        case "nq23":
                            if (ConfigValueReader.getSettingInt(context, "accelerometer_rotation") == 1) {
                                enabled = true;
                            }
                            jSONObject.put("nq23", enabled);
                            break;
                        case "nq24":
                            jSONObject.put("nq24", ConfigValueReader.getSettingInt(context, "lock_pattern_autolock"));
                            break;
                        case "nq47":
                            if (ConfigValueReader.getSettingInt(context, "accessibility_enabled") == 1) {
                                enabled = true;
                            }
                            jSONObject.put("nq47", enabled);
                            break;
                        case "nq64":
                            try {
                                // The value is tried in three steps: Settings.System first, then
                                // the output of a getprop shell command, and finally "". This
                                // inner catch keeps a failure here from ending the later fields.
                                CharSequence string = Settings.System.getString(context.getContentResolver(), "ro.build.display.id");
                                if (TextUtils.isEmpty(string)) {
                                    string = DeviceQueryHelper.runCommand("getprop ro.build.display.id");
                                }
                                if (TextUtils.isEmpty(string)) {
                                    string = "";
                                }
                                jSONObject.put("nq64", string);
                                break;
                            } catch (Exception e) {
                                e.printStackTrace();
                                break;
                            }
                        case "nq67":
                            jSONArray = new JSONArray();
                            // Accessibility services are copied in the order the helper returns
                            // them.
                            List<String> values = DeviceQueryHelper.getAccessibilityServices(context);
                            if (!values.isEmpty()) {
                                for (String value : values) {
                                    jSONArray.put(value);
                                }
                            }
                            if (jSONArray.length() == 0) {
                                jSONObject.put("nq67", jSONArray);
                                break;
                            }
                            jSONObject.put("nq67", jSONArray);
                            break;
                        case "nq83":
                            jSONObject.put("nq83", ConfigValueReader.getSettingInt(context, "usb_mass_storage_enabled"));
                            break;
                        default:
                            break;
                    }
                }
                
            } catch (Throwable th) {
                th.printStackTrace();
            }
        }
    }

    /**
     * Values taken from shell command output. Unlike the class-based collectors, its fields come
     * from the commands section.
     */
    public static void collectPropertiesInfo(JSONObject jSONObject) {
        List<String> fields = obtainFieldsByClassType(JSON_FIELD_COMMANDS, JSON_KEY_COMMAND, JSON_CLASS_GET_PROP);
        if (fields.size() > 0) {
            try {
                for (String field : fields) {
                    String property;
                    
                    switch (field) {
                        case "nq82":
                            // Runs getprop with no arguments, so the entire property listing is
                            // parsed for gsm.operator.isroaming.
                            property = DeviceQueryHelper.runCommand(JSON_CLASS_GET_PROP);
                            jSONObject.put("nq82", DeviceInfo2.parseBooleanValue(property, "gsm.operator.isroaming"));
                            break;
                        case "nq84":
                            // The raw text listing of /dev/socket is stored as it is, without
                            // parsing.
                            property = DeviceQueryHelper.runCommand("ls /dev/socket");
                            jSONObject.put("nq84", property);
                            break;
                        default:
                            break;
                    }
                }
              
            } catch (Throwable th) {
                th.printStackTrace();
            }
        }
    }

    /**
     * Writes the ADB flag and the ringer mode, with fields taken from the commands entry for the
     * global settings list. Only JSONException and Exception are caught here, so an Error passes
     * on to collectDeviceInfo's catch.
     */
    public static void collectGlobalSettingsInfo(Context context, JSONObject jSONObject) {
        List<String> fields = obtainFieldsByClassType(JSON_FIELD_COMMANDS, JSON_KEY_COMMAND, JSON_CLASS_SETTINGS_LIST_GLOBAL);
        if (fields.size() > 0) {
            try {
                for (String field : fields) {
                    int settingInt;
                    
                    switch (field) {
                        case "nq36":
                            settingInt = ConfigValueReader.getSettingInt(context, "adb_enabled");
                            // True only when adb_enabled reads exactly 1.
                            boolean adbEnabled = true;
                            if (settingInt != 1) {
                                adbEnabled = false;
                            }
                            jSONObject.put("nq36", adbEnabled);
                            break;
                        case "nq37":
                            jSONObject.put("nq37", ConfigValueReader.getRingerMode(context));
                            
                            break;
                        default:
                            break;
                    }
                }
               
            } catch (org.json.JSONException e) {
                Log.e("holmes", "collectGlobalSettingsInfo JSONException 异常");
                e.printStackTrace();
            } catch (Exception e2) {
                Log.e("holmes", "collectGlobalSettingsInfo 反射异常 = " + e2.toString());
                e2.printStackTrace();
            }
        }
    }

    /**
     * Hands the enabled field list and the shared object to BatteryReceiver, which fills in the
     * battery keys. If there are no battery fields, BatteryReceiver is never created.
     */
    public static void collectBatteryInfo(Context context, JSONObject jSONObject) {
        List fields = obtainFieldsByClassType(JSON_FIELD_CLASS_FIELD, JSON_KEY_CLASS, JSON_CLASS_BATTERY_MANAGER);
        if (fields.size() > 0) {
            try {
                BatteryReceiver batteryReceiver = new BatteryReceiver(fields, jSONObject);
                batteryReceiver.collectBatteryInfo(context);
           
            } catch (Throwable th) {
                th.printStackTrace();
            }
        }
    }
    
    
    /**
     * Despite its /proc/cpuinfo entry, this also writes CPU usage (nq95) and memory usage percent
     * (nq96) along with the hardware name (nq32).
     */
    public static void collectCpuModelInfo(Context context, JSONObject jSONObject) {
        List<String> fields = obtainFieldsByClassType(JSON_FIELD_FILESCPU, JSON_KEY_PATH, JSON_CLASS_CPU_INFO);
        if (fields.size() > 0) {
            try {
                for (String field : fields) {
                    String cpuHardware;
                    
                    switch (field) {
                        case "nq95":
                            jSONObject.put("nq95", DeviceInfo2.getCpuUsage());
                            break;
                        case "nq96":
                            jSONObject.put("nq96", DeviceInfo2.getMemoryUsagePercent(context));
                            break;
                        case "nq32":
                            cpuHardware = DeviceInfo2.getCpuHardware();
                            // The empty check runs first, so a null hardware name is replaced
                            // before equalsIgnoreCase is called on it. "unknownH", in any case,
                            // also becomes "".
                            if (TextUtils.isEmpty(cpuHardware)) {
                                cpuHardware = "";
                            }
                            if (cpuHardware.equalsIgnoreCase("unknownH")) {
                                cpuHardware = "";
                            }
                            jSONObject.put("nq32", cpuHardware);
                            break;
                        default:
                            break;
                    }
                }
               
            } catch (Throwable th) {
                th.printStackTrace();
            }
        }
    }
    
    /**
     * Only nq33, the CPU count, is produced by this entry. Other names in its field list write
     * nothing.
     */
    public static void collectCpuCoresInfo(JSONObject jSONObject) {
        List<String> fields = obtainFieldsByClassType(JSON_FIELD_FILESCPU, JSON_KEY_PATH, JSON_CLASS_CPU);
        if (fields.size() > 0) {
            try {
                for (String field : fields) {
                    switch (field) {
                        case "nq33":
                            jSONObject.put("nq33", DeviceInfo2.getCpuCount());
                            break;
                        default:
                            break;
                    }
                }
               
            } catch (Throwable th) {
                th.printStackTrace();
            }
        }
    }

    /**
     * Returns 1 only when a running process whose name equals the package name exactly has
     * IMPORTANCE_FOREGROUND. A null process list or no match gives 0, and secondary processes such
     * as "pkg:remote" never match.
     */
    public static int isAppOnForeground(Context context) {
        // "activity" is the same string as Context.ACTIVITY_SERVICE.
        ActivityManager activityManager = (ActivityManager) context.getSystemService("activity");
        String packageName = context.getPackageName();
        List<ActivityManager.RunningAppProcessInfo> runningAppProcesses = activityManager.getRunningAppProcesses();
        if (runningAppProcesses == null) {
            return 0;
        }
        for (ActivityManager.RunningAppProcessInfo runningAppProcessInfo : runningAppProcesses) {
            if (runningAppProcessInfo.processName.equals(packageName) && runningAppProcessInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                return 1;
            }
        }
        return 0;
    }

    /**
     * Reads the field list for one collector from the cloud config in
     * CloudConfigUpdater.devicesInfo. The section is a JSON array of entries, and the first entry
     * whose key equals type supplies its "fields" array. Each field is
     * "name:flag" and only flag "1" enables it: ["nq17:1","nq18:0"] yields [nq17]. The result is
     * never null; a missing section, entry or fields array gives an empty list.
     */
    public static List obtainFieldsByClassType(String section, String key, String type) {
        // Stays empty unless a matching entry with enabled fields is found. It is also returned
        // when a JSONException is thrown, holding whatever was added up to that point.
        List<String> arrayList = new ArrayList<>();
        int i;
        try {
            // The whole config string is parsed again on every call, once for each collector. A
            // missing section gives "", which the JSONArray constructor rejects with a
            // JSONException, and that ends in an empty list.
            String sectionJson = new JSONObject(CloudConfigUpdater.devicesInfo).optString(section);
            JSONArray jSONArray = null;
            JSONArray entries = new JSONArray(sectionJson);
            for (i = 0; i < entries.length(); i++) {
                JSONObject entry = entries.getJSONObject(i);
                // The first entry whose key matches wins, and later duplicates for the same type
                // are ignored.
                if (entry.optString(key).equals(type)) {
                    jSONArray = entry.optJSONArray(JSON_KEY_FIELDS);
                    break;
                }
            }

            // The config may have no entry for this class type
            if (jSONArray == null) {
                return arrayList;
            }
           
            for (i = 0; i < jSONArray.length(); i++) {
                // Only the first two pieces are read, so "nq17:1:x" still counts as enabled. A
                // string without a colon throws ArrayIndexOutOfBoundsException, which is not
                // caught here and reaches the caller's catch.
                String[] split = jSONArray.getString(i).split(":");
                if (split[1].equals("1")) {
                    arrayList.add(split[0]);
                }
            }
            return arrayList;
        } catch (JSONException e) {
        }
        return arrayList;
    }
}
