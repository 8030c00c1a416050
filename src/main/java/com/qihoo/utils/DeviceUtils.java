package com.qihoo.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.os.Parcelable;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import app.util.ChannelReader;
import app.util.ContextHolder;

/**
 * The device ids and the channel that the host hands to its plugins (HostWrapperImpl) and to the
 * stat SDK. The ids come through the LD SDK once StatAgentProxy.initSdk has installed ldSdkDataCaller.
 */
public class DeviceUtils {
    /** The OAID, set by stat.proxy.OaidCallback once the LD SDK reports it. */
    public static String oaid;
    /** Reads the LD SDK's ids; installed by StatAgentProxy.initSdk. */
    public static LDSdkDataCaller ldSdkDataCaller;

    /**
     * Parcelable, so an instance can be written into a Parcel and passed in an Intent or a binder
     * call.
     */
    public interface LDSdkDataCaller extends Parcelable {
        String getAndroidId();

        String getDeviceId();

        String getSerial();
    }

    /** The app's channel id. */
    public static String getChannel(Context context, boolean unused) {
        // The boolean is never read; the channel comes from ChannelReader alone.
        return ChannelReader.getChannel(context);
    }

    public static String getImei(Context context) {
        // "" until StatAgentProxy.initSdk has installed the caller; after that, whatever the LD
        // SDK gives is passed through as it is.
        return ldSdkDataCaller == null ? "" : ldSdkDataCaller.getDeviceId();
    }

    /** The second SIM slot's IMEI; "" where the OS gives none (Android 10 and above) or no permission. */
    @SuppressLint({"MissingPermission", "HardwareIds"})
    public static String getImei2(Context context) {
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                return "";
            }
            // Slot index 1 is the second SIM. Below Android 6 there is no per-slot call, so "" is
            // returned.
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? tm.getImei(1) : Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? tm.getDeviceId(1) : "";
        } catch (Throwable e) {
            return "";
        }
    }

    /** The OAID this process fetched, else the one an earlier fetch kept in "device_id.conf". */
    public static String getOaid() {
        // A value in memory wins. With no app context the preferences cannot be read, so the field
        // is returned as it is, which may be null.
        if (!TextUtils.isEmpty(oaid) || ContextHolder.appContext == null) {
            return oaid;
        }
        // MODE_MULTI_PROCESS makes the file be read again, so a value that another process wrote
        // is seen. Where nothing was kept the answer is "".
        return ContextHolder.appContext.getSharedPreferences("device_id.conf", Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS)
                .getString("oaid", "");
    }

    public static String getSerialNum() {
        return ldSdkDataCaller == null ? "" : ldSdkDataCaller.getSerial();
    }
}
