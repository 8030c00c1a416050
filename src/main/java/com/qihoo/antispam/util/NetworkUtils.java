package com.qihoo.antispam.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.CellSignalStrength;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import java.util.List;

/**
 * SIM, operator, signal and traffic facts of the device for the Holmes report (TelephonyManager,
 * WifiManager, ConnectivityManager, TrafficStats). Every getter answers "" or the platform's
 * "unavailable" value instead of throwing.
 */
public class NetworkUtils {
    /**
     * getSystemService can answer null; every getter calls through this inside its try, so that
     * ends in the getter's fallback value.
     */
    private static TelephonyManager telephony(Context context) {
        return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    private static String orEmpty(String value) {
        return value == null ? "" : value;
    }

    public static String getSimCountryCode(Context context) {
        try {
            return orEmpty(telephony(context).getSimCountryIso());
        } catch (Exception e) {
            return "";
        }
    }

    public static String getSimOperatorCode(Context context) {
        try {
            return orEmpty(telephony(context).getSimOperator());
        } catch (Exception e) {
            return "";
        }
    }

    public static String getNetworkCountryCode(Context context) {
        try {
            return orEmpty(telephony(context).getNetworkCountryIso());
        } catch (Exception e) {
            return "";
        }
    }

    public static String getNetworkOperatorName(Context context) {
        try {
            return orEmpty(telephony(context).getNetworkOperatorName());
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * dBm of the first cell signal the modem reports; Integer.MAX_VALUE
     * (CellInfo.UNAVAILABLE) when there is none.
     */
    public static int getCellSignalStrength(Context context) {
        try {
            // getSignalStrength and getCellSignalStrengths exist from API 29 on, so older devices
            // always get Integer.MAX_VALUE.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                SignalStrength strength = telephony(context).getSignalStrength();
                if (strength != null) {
                    List<CellSignalStrength> cells = strength.getCellSignalStrengths();
                    if (!cells.isEmpty()) {
                        // Only the first entry counts; when several radios are reported, the list
                        // order decides which dBm is sent.
                        return cells.get(0).getDbm();
                    }
                }
            }
        } catch (Exception e) {
        }
        return Integer.MAX_VALUE;
    }

    /**
     * RSSI of the connected Wi-Fi network in dBm.
     */
    public static int getWifiRssi(Context context) {
        try {
            // Taken from the application context, since lint flags a WifiManager obtained from an
            // Activity context as a leak on older API levels.
            return ((WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).getConnectionInfo().getRssi();
        } catch (Exception e) {
            // -127 when the service or the connection info cannot be read.
            return -127;
        }
    }

    public static Long getTotalTxBytes(Context context) {
        // TrafficStats counts since boot and answers TrafficStats.UNSUPPORTED (-1) where the
        // device lacks the counters; the same holds for the three getters below.
        return TrafficStats.getTotalTxBytes();
    }

    public static long getTotalRxBytes(Context context) {
        return TrafficStats.getTotalRxBytes();
    }

    public static long getMobileTxPackets(Context context) {
        return TrafficStats.getMobileTxPackets();
    }

    public static long getMobileRxPackets(Context context) {
        return TrafficStats.getMobileRxPackets();
    }

    /**
     * "wifi", "2g", "3g", "4g", "5g", "unknown" for another connection, "" when offline.
     */
    @SuppressWarnings("deprecation")
    public static String getNetworkGeneration(Context context) {
        try {
            NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
            // getActiveNetworkInfo needs ACCESS_NETWORK_STATE; the SecurityException without it is
            // caught below and also gives "".
            if (info == null || !info.isConnected()) {
                return "";
            }
            // Checked before the subtype, because a Wi-Fi connection has no mobile subtype and
            // would otherwise fall to "unknown".
            if (info.getType() == ConnectivityManager.TYPE_WIFI) {
                return "wifi";
            }
            // The NETWORK_TYPE values are compile-time int constants, so newer ones like NR
            // compile into the switch and just never match on devices that don't report them.
            switch (info.getSubtype()) {
                case TelephonyManager.NETWORK_TYPE_GPRS:
                case TelephonyManager.NETWORK_TYPE_EDGE:
                case TelephonyManager.NETWORK_TYPE_CDMA:
                case TelephonyManager.NETWORK_TYPE_1xRTT:
                case TelephonyManager.NETWORK_TYPE_IDEN:
                case TelephonyManager.NETWORK_TYPE_GSM:
                    return "2g";
                case TelephonyManager.NETWORK_TYPE_UMTS:
                case TelephonyManager.NETWORK_TYPE_EVDO_0:
                case TelephonyManager.NETWORK_TYPE_EVDO_A:
                case TelephonyManager.NETWORK_TYPE_EVDO_B:
                case TelephonyManager.NETWORK_TYPE_HSDPA:
                case TelephonyManager.NETWORK_TYPE_HSUPA:
                case TelephonyManager.NETWORK_TYPE_HSPA:
                case TelephonyManager.NETWORK_TYPE_HSPAP:
                case TelephonyManager.NETWORK_TYPE_EHRPD:
                case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                    return "3g";
                case TelephonyManager.NETWORK_TYPE_LTE:
                // IWLAN, data over Wi-Fi through the operator, is counted as 4g.
                case TelephonyManager.NETWORK_TYPE_IWLAN:
                    return "4g";
                case TelephonyManager.NETWORK_TYPE_NR:
                    return "5g";
                default:
                    return "unknown";
            }
        } catch (Exception e) {
            return "";
        }
    }
}
