package com.qihoo.antispam.collector;

import android.os.Build;
import android.telephony.CellIdentityCdma;
import android.telephony.CellIdentityGsm;
import android.telephony.CellIdentityLte;
import android.telephony.CellIdentityWcdma;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoWcdma;
import android.telephony.CellSignalStrength;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One CellInfo of TelephonyManager.getAllCellInfo in the report's two forms: toJson (type,
 * registered flag, identity and the signal fields of CellSignalHelper) and toPlain
 * ("type,mcc,mnc,lac,cid,dbm").
 */
public class CellInfoWrapper {
    public final CellInfo cellInfo;
    /**
     * These defaults stay for cell kinds that none of the branches below match: type "unknown",
     * and every id -1.
     */
    public String type = "unknown";
    public int mcc = -1;
    public int mnc = -1;
    /** LAC, TAC for LTE, network id for CDMA. */
    public int lac = -1;
    /** CID, CI for LTE, base station id for CDMA. */
    public long cid = -1;
    public CellSignalStrength signal;

    /**
     * The CellInfo subtypes are siblings, so at most one branch matches and the order of the
     * checks does not matter.
     */
    @SuppressWarnings("deprecation")
    public CellInfoWrapper(CellInfo cellInfo) {
        this.cellInfo = cellInfo;
        if (cellInfo instanceof CellInfoGsm) {
            CellIdentityGsm id = ((CellInfoGsm) cellInfo).getCellIdentity();
            set("gsm", id.getMcc(), id.getMnc(), id.getLac(), id.getCid());
            signal = ((CellInfoGsm) cellInfo).getCellSignalStrength();
        } else if (cellInfo instanceof CellInfoLte) {
            CellIdentityLte id = ((CellInfoLte) cellInfo).getCellIdentity();
            set("lte", id.getMcc(), id.getMnc(), id.getTac(), id.getCi());
            signal = ((CellInfoLte) cellInfo).getCellSignalStrength();
        } else if (cellInfo instanceof CellInfoWcdma) {
            CellIdentityWcdma id = ((CellInfoWcdma) cellInfo).getCellIdentity();
            set("wcdma", id.getMcc(), id.getMnc(), id.getLac(), id.getCid());
            signal = ((CellInfoWcdma) cellInfo).getCellSignalStrength();
        } else if (cellInfo instanceof CellInfoCdma) {
            CellIdentityCdma id = ((CellInfoCdma) cellInfo).getCellIdentity();
            set("cdma", -1, id.getSystemId(), id.getNetworkId(), id.getBasestationId());
            signal = ((CellInfoCdma) cellInfo).getCellSignalStrength();
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && cellInfo != null) {
            signal = cellInfo.getCellSignalStrength();
        }
    }

    private void set(String type, int mcc, int mnc, int lac, long cid) {
        this.type = type;
        this.mcc = mcc;
        this.mnc = mnc;
        this.lac = lac;
        this.cid = cid;
    }

    public JSONObject toJson() {
        JSONObject obj = new JSONObject();
        try {
            obj.put("type", type);
            // A null cellInfo reports registered as false instead of throwing.
            obj.put("registered", cellInfo != null && cellInfo.isRegistered());
            obj.put("mcc", mcc);
            obj.put("mnc", mnc);
            obj.put("lac", lac);
            obj.put("cid", cid);
        } catch (JSONException e) {
        }
        // The signal fields are added after the try, so a failed put above does not stop them.
        CellSignalHelper.putSignalStrength(signal, obj);
        return obj;
    }

    public String toPlain() {
        // Without a signal the dBm field is Integer.MAX_VALUE, e.g.
        // "unknown,-1,-1,-1,-1,2147483647".
        return type + "," + mcc + "," + mnc + "," + lac + "," + cid + "," + (signal == null ? Integer.MAX_VALUE : signal.getDbm());
    }
}
