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
 * stat SDK. The ids come through the LD SDK once StatAgentProxy.initSdk has installed b_4.
 */
public class DeviceUtils {
    /** The OAID, set by stat.proxy.OaidCallback once the LD SDK reports it. */
    public static String a;
    /** Reads the LD SDK's ids; installed by StatAgentProxy.initSdk. */
    public static LDSdkDataCaller b_4;

    /** a() the Android id, b() the device id (IMEI), c() the serial number. */
    public interface LDSdkDataCaller extends Parcelable {
        String a();

        String b();

        String c();
    }

    /** The app's channel id. */
    public static String a(Context context, boolean unused) {
        return ChannelReader.getChannel(context);
    }

    public static String getImei(Context context) {
        return b_4 == null ? "" : b_4.b();
    }

    /** The second SIM slot's IMEI; "" where the OS gives none (Android 10 and above) or no permission. */
    @SuppressLint({"MissingPermission", "HardwareIds"})
    public static String getImei2(Context context) {
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (Build.VERSION.SDK_INT >= 29) {
                return "";
            }
            return Build.VERSION.SDK_INT >= 26 ? tm.getImei(1) : Build.VERSION.SDK_INT >= 23 ? tm.getDeviceId(1) : "";
        } catch (Throwable e) {
            return "";
        }
    }

    /** The OAID this process fetched, else the one an earlier fetch kept in "device_id.conf". */
    public static String getOaid() {
        if (!TextUtils.isEmpty(a) || ContextHolder.appContext == null) {
            return a;
        }
        return ContextHolder.appContext.getSharedPreferences("device_id.conf", Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS)
                .getString("oaid", "");
    }

    public static String getSerialNum() {
        return b_4 == null ? "" : b_4.c();
    }
}
