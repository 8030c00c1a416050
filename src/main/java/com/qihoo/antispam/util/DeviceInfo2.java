/*
 * Collects device and runtime facts for the anti-spam SDK: device ids from the LD SDK, DeviceInfo
 * or the OAID provider, screen size and brightness, CPU and memory load, storage sizes and build
 * strings. Most methods first hand their arguments to PatchProxy.proxy with their own fixed
 * number, and when the returned result isSupported they return that result instead of running the
 * local body. The local bodies are static lookups with no shared state, and most catch their own
 * errors and return a neutral value such as "", 0, -1 or "0". getCpuUsage relies on formatDouble,
 * getStorageInfo on the two storage-size methods, and getMemoryUsagePercent on getAvailableMemory
 * and getActivityManager.
 */
package com.qihoo.antispam.util;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import com.qihoo.antispam.robust.ChangeQuickRedirect;
import com.qihoo.antispam.robust.PatchProxy;
import com.qihoo.antispam.robust.PatchProxyResult;
import com.qihoo.antispam.holmes.info.qdasoaid.OAIDAIDLLoader;
import com.qihoo360.ld.sdk.LDSdk;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DeviceInfo2 {
    /**
     * Passed into each PatchProxy.proxy call below; nothing in this class assigns it.
     */
    public static ChangeQuickRedirect changeQuickRedirect;

    public static String getDefaultDeviceId(Context ctx) {
        // Same pattern in every proxied method here: the argument array and the Class array must
        // match the parameter list in order, and the last Class is the return type that
        // proxy.result is cast to.
        PatchProxyResult proxy = PatchProxy.proxy(new Object[]{ctx},null,changeQuickRedirect,true,255,new Class[]{Context.class},String.class);
        if (proxy.isSupported){
            return (String) proxy.result;
        }else {
            // Delegates to DeviceInfo.getImei, the same body getDeviceIdCompatDefault runs.
            return DeviceInfo.getImei(ctx);
        }
    }

    @SuppressLint({"MissingPermission", "NewApi"})
    public static String getDeviceId(Context ctx) {
                PatchProxyResult proxy = PatchProxy.proxy(new Object[]{ctx},null,changeQuickRedirect,true,256,new Class[]{Context.class},String.class);
        if (proxy.isSupported){
            return (String) proxy.result;
        }else {
            // Unlike getDefaultDeviceId, the local body asks the LD SDK rather than DeviceInfo.
            return LDSdk.getDeviceId();
        }
    }

    @SuppressLint("MissingPermission")
    public static String getDeviceIdBySlot(Context ctx, int slot) {
        PatchProxyResult proxy = PatchProxy.proxy(new Object[]{ctx, new Integer(slot)},null,changeQuickRedirect,true,259,new Class[]{Context.class, int.class},String.class);
        if (proxy.isSupported){
            return (String) proxy.result;
        }
	// Starts empty so that a null Context or a missing READ_PHONE_STATE permission returns ""
	// without any lookup.
	String imei = "";
        if (ctx != null && PermissionUtils.hasPermission(ctx, "android.permission.READ_PHONE_STATE")) {
            // When not patched, getDeviceIdBySlotLd returns LDSdk.getDeviceId() and does not use
            // slot.
            imei = getDeviceIdBySlotLd(ctx, slot);
            // The second lookup runs only for a non-negative slot; with a negative slot an empty
            // first result is returned as it is.
            if(TextUtils.isEmpty(imei) && slot >= 0){
			   // fall back when the slot lookup returns nothing
			   try{
				 imei = getDeviceIdFallback(ctx, slot);
			   }catch(Throwable ex){
				// Errors from the second lookup are logged under the "holmes" tag, and the empty
				// first result is kept.
				Log.e("holmes", "", ex);
			   }
			}
        }
        return imei;
    }

    public static String getDeviceIdFallback(Context ctx, int slotId){
		PatchProxyResult proxy = PatchProxy.proxy(new Object[]{ctx, new Integer(slotId)},null,changeQuickRedirect,true,261,new Class[]{Context.class, int.class},String.class);
        if (proxy.isSupported){
            return (String) proxy.result;
        }else {
            // The local body does not use slotId and returns the same LD SDK id as getDeviceId.
            return LDSdk.getDeviceId();
        }
	}

    /**
     * The advertising id (OAID) the device's id provider serves, listed after the slot ids of
     * ConfigValueReader.getPhoneIds; it stands for the device where the IMEIs are hidden.
     */
    public static String getDeviceIdFromProvider(Context ctx) {
        // Passes a limit of 2 seconds to getoaidSync; unlike most methods here, this call is not
        // routed through PatchProxy.
        return OAIDAIDLLoader.getoaidSync(2, TimeUnit.SECONDS);
    }

    /**
     * The LD SDK's own device id (LDID), reported as the hashed "mid".
     */
    public static String getMachineId() {
        return LDSdk.getLDId();
    }

    public static int getCpuCount() {
    	PatchProxyResult proxy = PatchProxy.proxy(new Object[]{},null,changeQuickRedirect,true,275,new Class[]{},int.class);
        if (proxy.isSupported){
            return (int) proxy.result;
        }else {
            // Counts the processors available to this JVM at the time of the call.
            return Runtime.getRuntime().availableProcessors();
        }
    }

    public static String getAndroidId(Context ctx) {
    	PatchProxyResult proxy = PatchProxy.proxy(new Object[]{ctx},null,changeQuickRedirect,true,265,new Class[]{Context.class},String.class);
        if (proxy.isSupported){
            return (String) proxy.result;
        }else {
            return LDSdk.getAndroidId();
        }
    }

    public static String getScreenResolution(Context ctx) {
    	PatchProxyResult proxy = PatchProxy.proxy(new Object[]{ctx},null,changeQuickRedirect,true,266,new Class[]{Context.class},String.class);
        if (proxy.isSupported){
            return (String) proxy.result;
        }else {
            String resolution = "";
            try {
                WindowManager windowManager = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
                DisplayMetrics dm = new DisplayMetrics();
                // Before API 17 getRealMetrics is skipped and dm keeps its zero defaults, so the
                // result is "0x0".
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    windowManager.getDefaultDisplay().getRealMetrics(dm);
                }
                int screenWidth = dm.widthPixels;
                int screenHeight = dm.heightPixels;
                // Width comes first, e.g. 1080 by 2340 pixels gives "1080x2340"; on any error the
                // empty string is returned.
                resolution = screenWidth + "x" + screenHeight;
            } catch (Throwable t) {
                HolmesLogger.error(t, t.toString());
            }
            return resolution;
        }
    }
    @SuppressLint("MissingPermission")
    public static String getSerial(Context ctx) {
    	PatchProxyResult proxy = PatchProxy.proxy(new Object[]{ctx},null,changeQuickRedirect,true,267,new Class[]{Context.class},String.class);
        if (proxy.isSupported){
            return (String) proxy.result;
        }else {
            return LDSdk.getSerial();
        }
    }


    public static int getScreenBrightness(Context ctx) {
    	PatchProxyResult proxy = PatchProxy.proxy(new Object[]{ctx},null,changeQuickRedirect,true,268,new Class[]{Context.class},int.class);
        if (proxy.isSupported){
            return (int) proxy.result;
        }else {
            // -1 marks a setting that could not be read; otherwise the value is the system
            // brightness as stored in Settings.System.
            int lightness = -1;
            try {
                lightness = Settings.System.getInt(ctx.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
            } catch (Throwable t) {
            }
            return lightness;
        }
    }

    /**
     * Returns 1 when the text 26 characters after the start of fieldName begins with "true"
     * (case-insensitive), and 0 otherwise. A missing field or value, "false", a short string or
     * any exception also gives 0.
     */
    public static int parseBooleanValue(String message, String fieldName) {
    	PatchProxyResult proxy = PatchProxy.proxy(new Object[]{message,fieldName},null,changeQuickRedirect,true,269,new Class[]{String.class, String.class},int.class);
        if (proxy.isSupported){
            return (int) proxy.result;
        }else {
            int result = 0;
            try {
                if (TextUtils.isEmpty(message)) return result;
                int idx = message.indexOf(fieldName);
                // An absent fieldName (indexOf gives -1) returns early.
                if (idx < 0) return result;
                // The value is taken to start 26 characters past the start of fieldName, not past
                // its end, e.g. fieldName found at index 10 means msg starts at index 36; an index
                // past the end of message throws and is caught as 0.
                idx += 26;
                String msg = message.substring(idx);
                if (TextUtils.isEmpty(msg)) return result;
                String sub = msg.substring(0, 5);
                if (TextUtils.isEmpty(sub)) return result;
                // "false" is tested on the first five characters before "true" on the first four,
                // so "FALSE}" gives 0 and "TRUE}" gives 1.
                if (sub.equalsIgnoreCase("false")) return result;
                sub = msg.substring(0, 4);
                if (TextUtils.isEmpty(sub)) return result;
                if (sub.equalsIgnoreCase("true")) result = 1;
            } catch (Exception e) {
            }
            return result;
        }
    }

    public static String getDeviceIdCompatDefault(Context ctx) {
    	PatchProxyResult proxy = PatchProxy.proxy(new Object[]{ctx},null,changeQuickRedirect,true,262,new Class[]{Context.class},String.class);
        if (proxy.isSupported){
            return (String) proxy.result;
        }else {
            // Same body as getDefaultDeviceId, reached through its own proxy number.
            return DeviceInfo.getImei(ctx);
        }
    }

    public static String getMeid(Context ctx) {
    	PatchProxyResult proxy = PatchProxy.proxy(new Object[]{ctx},null,changeQuickRedirect,true,264,new Class[]{Context.class},String.class);
        if (proxy.isSupported){
            return (String) proxy.result;
        }else {
            return DeviceInfo.getMeid(ctx);
        }
    }

    /**
     * Samples /proc/stat twice and returns the busy share of CPU time between the two samples as a
     * percentage, rounded to six decimals through formatDouble. Each pass adds every number on
     * every line starting with "cpu" into totals and the fourth number of each such line into
     * idles. 0 is returned when a sample is missing or unchanged, or when the result falls outside
     * 0 to 100.
     */
    public static double getCpuUsage() {
    	PatchProxyResult proxy = PatchProxy.proxy(new Object[]{},null,changeQuickRedirect,true,278,new Class[]{},double.class);
        if (proxy.isSupported){
            return (double) proxy.result;
        }else {
            double cpuUsage = 0;
            // Index 0 holds the first sample and index 1 the second.
            long totals[] = new long[2], idles[] = new long[2];
            String load;
            Matcher matcher;
            // Only numbers preceded by a space match, so the digits in a label such as "cpu0" are
            // not counted.
            Pattern p = Pattern.compile(" [0-9]+");
            int t = 0, count = 0;
            BufferedReader reader = null;
            while (t < 2) {
                totals[t] = 0;
                idles[t] = 0;
                // cpu lines counted in the first pass; the second pass reads only that many
                int limit = count;
                try {
                    FileReader fileReader = new FileReader("/proc/stat");
                    reader = new BufferedReader(fileReader, 8192);
                    count = 0;
                    while ((load = reader.readLine()) != null) {
                        // In the second pass reading stops once as many cpu lines as the first
                        // pass saw have been added, so both samples cover the same lines.
                        if (0 != t && count >= limit) break;
                        if (load.toLowerCase().startsWith("cpu")) {
                            count++;
                            matcher = p.matcher(load);
                            int i = 0;
                            while (matcher.find()) {
                                try {
                                    String number = matcher.group(0);
                                    long l = Long.parseLong(number.trim());
                                    totals[t] += l;
                                    // i counts the numbers within one line; index 3 is the idle
                                    // column of a /proc/stat cpu line.
                                    if (i == 3) idles[t] += l;
                                    i++;
                                } catch (NumberFormatException ignore) {
                                }
                            }
                        }
                        // Every line of the first pass, cpu or not, waits 50 ms, which sets the
                        // gap before the second sample; limit tracks the cpu lines seen so far.
                        if (0 == t) {
                            try {
                                Thread.sleep(50);
                            } catch (InterruptedException ignore) {
                            }
                            limit = count;
                        }
                    }
                } catch (IOException ignore) {
                } finally {
                    if (reader != null) {
                        try {
                            reader.close();
                        } catch (IOException ignore) {
                        }
                    }
                }
                // Carries the first pass's cpu line count into the next iteration, where it
                // becomes limit.
                count = limit;
                t++;
            }
            try {
                if (totals[0] > 0 && totals[1] > 0 && totals[0] != totals[1]) {
                    // Busy time is total minus idle; e.g. totals 1000 then 1200 and idles 800 then
                    // 900 give ((1200-900)-(1000-800))*100/(1200-1000) = 50.0.
                    cpuUsage = ((totals[1] - idles[1]) - (totals[0] - idles[0])) * 100.0 / (totals[1] - totals[0]);
                }
            } catch (Exception ignore) {
            }
            if (cpuUsage < 0) {
                cpuUsage = 0;
            }
            // A value above 100 is reported as 0, not limited to 100.
            if (cpuUsage > 100) {
                cpuUsage = 0;
            }
            String result = formatDouble(0 == cpuUsage ? 0 : cpuUsage);
            // The rounded string is parsed back to a double; an empty string from formatDouble
            // becomes 0.
            return TextUtils.isEmpty(result) ? 0 : Double.valueOf(result);
        }
    }

    public static String getModel() {
        return Build.MODEL;
    }

    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getEmptyString() {
        return "";
    }

    @SuppressLint("MissingPermission")
    public static String getEmptyStringWithContext(Context ctx) {
        return "";
    }

    public static String getCpuHardware() {
    	PatchProxyResult proxy = PatchProxy.proxy(new Object[]{},null,changeQuickRedirect,true,274,new Class[]{},String.class);
        if (proxy.isSupported){
            return (String) proxy.result;
        }else {
            String cpuHardware = "";
            try {
                FileReader fr = new FileReader("/proc/cpuinfo");
                BufferedReader br = new BufferedReader(fr);
                while (true) {
                    String strLine;
                    if ((strLine = br.readLine()) == null)
                        break;
                    // Only the first line containing "Hardware" is used, and the text between its
                    // first and second colon is kept untrimmed, e.g. "Hardware\t: XYZ" gives "
                    // XYZ".
                    if (strLine.contains("Hardware")) {
                        //找到了第一个匹配的关键字符，直接返回
                        String parts[] = strLine.split(":");
                        cpuHardware = parts[1];
                        break;
                    }
                }
                // The reader is closed only when the loop ends normally; after an IOException the
                // result stays "".
                br.close();
            } catch (IOException e) {
            }
            return cpuHardware;
        }
    }

    public static String getStorageInfo(Context ctx) {
    	PatchProxyResult proxy = PatchProxy.proxy(new Object[]{ctx},null,changeQuickRedirect,true,273,new Class[]{Context.class},String.class);
        if (proxy.isSupported){
            return (String) proxy.result;
        }else {
            String totalSize = null;
            try {
                // Builds "totalSize:<bytes>,available:<bytes>" for the external storage directory;
                // each size becomes "0" on its own error, and null is returned only if building
                // the string throws.
                totalSize = "totalSize:" + DeviceInfo2.getTotalStorageSize(ctx) + "," + "available:"
                        + getAvailableStorageSize(ctx);
            } catch (Exception e) {

            }
            return totalSize;
        }
    }

    public static String formatDouble(double d) {
    	PatchProxyResult proxy = PatchProxy.proxy(new Object[]{d},null,changeQuickRedirect,true,276,new Class[]{double.class},String.class);
        if (proxy.isSupported){
            return (String) proxy.result;
        }else {
            String formatted = "";
            try {
                // Double.toString gives the shortest decimal form of d, so the BigDecimal starts
                // from that text rather than the exact binary value.
                BigDecimal bd1 = new BigDecimal(Double.toString(d));
                BigDecimal bd2 = new BigDecimal(Integer.toString(1));
                int scale = 6;
                int roundingMode = BigDecimal.ROUND_HALF_UP;
                // Dividing by 1 at scale 6 with HALF_UP rounds and pads to six decimals, e.g.
                // 12.3456789 gives "12.345679" and 50.0 gives "50.000000"; NaN or infinity make
                // the BigDecimal constructor throw, and "" is returned.
                formatted = bd1.divide(bd2, scale, roundingMode).toString();
            } catch (Exception ignore) {
            }
            return formatted;
        }
    }
    public static String getTotalStorageSize(Context ctx) {
    	PatchProxyResult proxy = PatchProxy.proxy(new Object[]{ctx},null,changeQuickRedirect,true,270,new Class[]{Context.class},String.class);
        if (proxy.isSupported){
            return (String) proxy.result;
        }else {
            try {
                File sdcard = Environment.getExternalStorageDirectory();
                StatFs stat = new StatFs(sdcard.getPath());
                long blockSize = 0;
                long totalBlocks = 0;
                // The long getters exist from API 18; older releases use the int ones.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    blockSize = stat.getBlockSizeLong();
                    totalBlocks = stat.getBlockCountLong();
                } else {
                    blockSize = stat.getBlockSize();
                    totalBlocks = stat.getBlockCount();
                }
                // Bytes are blocks times block size, e.g. 1,000,000 blocks of 4096 bytes give
                // "4096000000"; any failure returns "0".
                return Long.toString(totalBlocks * blockSize);

            } catch (Exception e) {

                return "0";
            }
        }
    }
    public static String getAvailableStorageSize(Context ctx) {
    	PatchProxyResult proxy = PatchProxy.proxy(new Object[]{ctx},null,changeQuickRedirect,true,271,new Class[]{Context.class},String.class);
        if (proxy.isSupported){
            return (String) proxy.result;
        }else {

            try {
                File sdcard = Environment.getExternalStorageDirectory();
                StatFs stat = new StatFs(sdcard.getPath());
                long blockSize = 0;
                long availableBlocks = 0;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    blockSize = stat.getBlockSizeLong();
                    availableBlocks = stat.getAvailableBlocksLong();
                } else {
                    blockSize = stat.getBlockSize();
                    availableBlocks = stat.getAvailableBlocks();
                }
                // Counts only the blocks available to applications, so this can be less than the
                // free space the file system holds.
                return Long.toString(availableBlocks * blockSize);
            } catch (Exception e) {

                return "0";
            }
        }
    }

    /**
     * Synchronized on the DeviceInfo2 class, so concurrent callers of this method take turns.
     */
    public static synchronized ActivityManager getActivityManager(Context ctx) {
    	PatchProxyResult proxy = PatchProxy.proxy(new Object[]{ctx},null,changeQuickRedirect,true,279,new Class[]{Context.class},ActivityManager.class);
        if (proxy.isSupported){
            return (ActivityManager) proxy.result;
        }else {
            return (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
        }
    }

    public static float getMemoryUsagePercent(Context ctx) {
    	PatchProxyResult proxy = PatchProxy.proxy(new Object[]{ctx},null,changeQuickRedirect,true,280,new Class[]{Context.class},float.class);
        if (proxy.isSupported){
            return (float) proxy.result;
        }else {
            float nMemoryUsage = 0;
            long totalMem;
            try {
                FileReader localFileReader = new FileReader("/proc/meminfo");
                BufferedReader localBufferedReader = new BufferedReader(localFileReader, 2048);
                String memTotal = localBufferedReader.readLine();
                // Expects MemTotal on the first line of /proc/meminfo and keeps only its digits,
                // e.g. "MemTotal: 3800000 kB" gives 3800000, in kB.
                String subMemTotal = memTotal.substring(memTotal.indexOf("MemTotal:"));
                localBufferedReader.close();
                totalMem = Integer.parseInt(subMemTotal.replaceAll("\\D+", ""));
                long availMem = getAvailableMemory(ctx);
                // availMem is in bytes, so dividing by 1024 puts it in kB to match totalMem; e.g.
                // totalMem 4,000,000 kB and 1,024,000,000 available bytes (1,000,000 kB) give
                // 75.0.
                availMem = availMem / 1024;
                nMemoryUsage = (float) ((totalMem - availMem) / (float) totalMem);
                nMemoryUsage = nMemoryUsage * 100;
            } catch (IOException e) {
                e.printStackTrace();
            }
            // A usage of zero or below, including the 0 left after an IOException, is returned as
            // 0.
            if (0 >= nMemoryUsage) {
                nMemoryUsage = 0;
            }
            return nMemoryUsage;
        }
    }

    public static long getAvailableMemory(Context ctx) {
    	PatchProxyResult proxy = PatchProxy.proxy(new Object[]{ctx},null,changeQuickRedirect,true,281,new Class[]{Context.class},long.class);
        if (proxy.isSupported){
            return (long) proxy.result;
        }else {
            ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
            ActivityManager activityManager = getActivityManager(ctx);
            activityManager.getMemoryInfo(mi);
            // Bytes of memory the system reports as available, read through
            // ActivityManager.MemoryInfo.
            return mi.availMem;
        }
    }

    public static String getDeviceIdBySlotLd(Context ctx, int slot) {
    	PatchProxyResult proxy = PatchProxy.proxy(new Object[]{ctx, new Integer(slot)},null,changeQuickRedirect,true,257,new Class[]{Context.class, int.class},String.class);
        if (proxy.isSupported){
            return (String) proxy.result;
        }else {
            // The local body does not use slot and returns the same id as getDeviceId.
            return LDSdk.getDeviceId();
        }
    }

    public static String getDeviceIdCompat(Context ctx, int slot) {
    	PatchProxyResult proxy = PatchProxy.proxy(new Object[]{ctx, new Integer(slot)},null,changeQuickRedirect,true,258,new Class[]{Context.class, int.class},String.class);
        if (proxy.isSupported){
            return (String) proxy.result;
        }else {
            // Unlike getDeviceIdBySlotLd, this passes slot on to DeviceInfo.getImeiBySlot.
            return DeviceInfo.getImeiBySlot(ctx, slot);
        }
    }
}
