/*
 * Copies readings from a CellSignalStrength into a JSONObject supplied by the caller.
 * putSignalStrength writes the fields common to every type, then picks a type-specific helper by
 * the object's runtime class to add keys for that radio technology. Most helpers add keys only
 * when the running API level has the matching getter. Each helper first goes through
 * PatchProxy.proxy and skips its body when that reports isSupported. A JSONException from put is
 * swallowed, so keys written before it stay and keys after it are not written.
 */
package com.qihoo.antispam.collector;

import android.os.Build;
import android.telephony.CellSignalStrength;
import android.telephony.CellSignalStrengthCdma;
import android.telephony.CellSignalStrengthGsm;
import android.telephony.CellSignalStrengthLte;
import android.telephony.CellSignalStrengthNr;
import android.telephony.CellSignalStrengthTdscdma;
import android.telephony.CellSignalStrengthWcdma;

import com.qihoo.antispam.robust.ChangeQuickRedirect;
import com.qihoo.antispam.robust.PatchProxy;

import org.json.JSONException;
import org.json.JSONObject;

public class CellSignalHelper {
    public static ChangeQuickRedirect changeQuickRedirect;

    /**
     * Adds only "Rscp", and only on API 29 (Q) or later; on older releases obj is left unchanged.
     */
    public static void putTdscdmaInfo(CellSignalStrengthTdscdma info, JSONObject obj) {
        if (PatchProxy.proxy(new Object[]{info, obj}, null, changeQuickRedirect, true, 89, new Class[]{CellSignalStrengthTdscdma.class, JSONObject.class}, Void.TYPE).isSupported) {
            return;
        }
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                obj.put("Rscp", info.getRscp());
            }
        } catch (JSONException e) {
        }
    }

    /**
     * On API 29 or later adds six keys: RSRP, RSRQ and SINR, each in a CSI variant and an SS
     * variant. Older releases add nothing.
     */
    public static void putNrInfo(CellSignalStrengthNr info, JSONObject obj) {
        if (PatchProxy.proxy(new Object[]{info, obj}, null, changeQuickRedirect, true, 90, new Class[]{CellSignalStrengthNr.class, JSONObject.class}, Void.TYPE).isSupported) {
            return;
        }
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                obj.put("CsiRsrp", info.getCsiRsrp());
                obj.put("CsiRsrq", info.getCsiRsrq());
                obj.put("CsiSinr", info.getCsiSinr());
                obj.put("SsRsrp", info.getSsRsrp());
                obj.put("SsRsrq", info.getSsRsrq());
                obj.put("SsSinr", info.getSsSinr());
            }
        } catch (JSONException e) {
        }
    }

    /**
     * Runs its body only when the proxy result is not supported, and has no API check. It writes
     * seven keys, covering the CDMA 1x and EVDO dBm, Ec/Io and level values plus the EVDO SNR.
     */
    public static void putCdmaInfo(CellSignalStrengthCdma info, JSONObject obj) {
        if (!PatchProxy.proxy(new Object[]{info, obj}, null, changeQuickRedirect, true, 93, new Class[]{CellSignalStrengthCdma.class, JSONObject.class}, Void.TYPE).isSupported) {
            try {
                obj.put("CdmaDbm", info.getCdmaDbm());
                obj.put("CdmaEcio", info.getCdmaEcio());
                obj.put("CdmaLevel", info.getCdmaLevel());
                obj.put("EvdoDbm", info.getEvdoDbm());
                obj.put("EvdoEcio", info.getEvdoEcio());
                obj.put("EvdoLevel", info.getEvdoLevel());
                obj.put("EvdoSnr", info.getEvdoSnr());
            } catch (JSONException e) {
            }
        }
    }

    /**
     * Adds "TimingAdvance" only on API 26 (O) or later.
     */
    public static void putGsmInfo(CellSignalStrengthGsm info, JSONObject obj) {
        if (PatchProxy.proxy(new Object[]{info, obj}, null, changeQuickRedirect, true, 92, new Class[]{CellSignalStrengthGsm.class, JSONObject.class}, Void.TYPE).isSupported) {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                obj.put("TimingAdvance", info.getTimingAdvance());
            } catch (JSONException e) {
            }
        }
    }

    public static void putWcdmaInfo(CellSignalStrengthWcdma info, JSONObject obj) {
    }

    /**
     * API 26 to 28 gets Cqi, Rsrp and Rssnr without Rssi, API 29 and later gets all four, and
     * earlier releases get none. Both checks share one try, so a failed Rssi put also skips the
     * other three.
     */
    public static void putLteInfo(CellSignalStrengthLte info, JSONObject obj) {
        if (PatchProxy.proxy(new Object[]{info, obj}, null, changeQuickRedirect, true, 91, new Class[]{CellSignalStrengthLte.class, JSONObject.class}, Void.TYPE).isSupported) {
            return;
        }
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                obj.put("Rssi", info.getRssi());
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                obj.put("Cqi", info.getCqi());
                obj.put("Rsrp", info.getRsrp());
                obj.put("Rssnr", info.getRssnr());
            }
        } catch (JSONException e) {
        }
    }

    /**
     * Writes nothing when the proxy result is supported or when either argument is null.
     */
    public static void putSignalStrength(CellSignalStrength signalStrength, JSONObject obj) {
        if (!PatchProxy.proxy(new Object[]{signalStrength, obj}, null, changeQuickRedirect, true, 88, new Class[]{CellSignalStrength.class, JSONObject.class}, Void.TYPE).isSupported && signalStrength != null && obj != null) {
            try {
                // These three keys come from the base class, so every type gets them. Their try is
                // separate, so a failure here still lets the type-specific helpers run.
                obj.put("AsuLevel", signalStrength.getAsuLevel());
                obj.put("Dbm", signalStrength.getDbm());
                obj.put("Level", signalStrength.getLevel());
            } catch (JSONException e) {
            }
            // Lte, Gsm and Cdma are exclusive branches, while the Wcdma test below is made on its
            // own.
            if (signalStrength instanceof CellSignalStrengthLte) {
                putLteInfo((CellSignalStrengthLte) signalStrength, obj);
            } else if (signalStrength instanceof CellSignalStrengthGsm) {
                putGsmInfo((CellSignalStrengthGsm) signalStrength, obj);
            } else if (signalStrength instanceof CellSignalStrengthCdma) {
                putCdmaInfo((CellSignalStrengthCdma) signalStrength, obj);
            }
            if (signalStrength instanceof CellSignalStrengthWcdma) {
                putWcdmaInfo((CellSignalStrengthWcdma) signalStrength, obj);
            }
            // CellSignalStrengthTdscdma and CellSignalStrengthNr exist only from API 29, so these
            // instanceof tests are reached only on releases that have those classes.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                if (signalStrength instanceof CellSignalStrengthTdscdma) {
                    putTdscdmaInfo((CellSignalStrengthTdscdma) signalStrength, obj);
                } else if (signalStrength instanceof CellSignalStrengthNr) {
                    putNrInfo((CellSignalStrengthNr) signalStrength, obj);
                }
            }
        }
    }
}
