/*
 * Reads the serving cell's MNC, LAC and cell id, lists every visible cell, and can poll for
 * changes to the serving cell, all through the TelephonyManager fetched in the constructor. Each
 * method first passes its arguments to PatchProxy.proxy, and when that result reports isSupported
 * it returns that result instead of running its own body. The monitor from getMonitor runs a Timer
 * task that calls getMnc, getLac and getCid on the enclosing collector. That task appends a JSON
 * entry to a locked list whenever the triple changes, and takeRecords copies the list under the
 * same lock. The readers return -1 on failure instead of throwing.
 */
package com.qihoo.antispam.collector;

import android.annotation.SuppressLint;
import android.content.Context;
import android.telephony.CellInfo;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;
import android.text.TextUtils;

import com.qihoo.antispam.util.PermissionUtils;
import com.qihoo.antispam.robust.ChangeQuickRedirect;
import com.qihoo.antispam.robust.PatchProxy;
import com.qihoo.antispam.robust.PatchProxyResult;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CellCollector extends DeviceCollector {
    public static ChangeQuickRedirect changeQuickRedirect;
    /**
     * Null until the first getMonitor call, which creates it; later calls return that same
     * instance.
     */
    public CellChangeMonitor monitor = null;
    public TelephonyManager telephonyManager = null;
    public Context context = null;

    public CellCollector(Context context) {
        this.context = context;
        // "phone" is the Context.TELEPHONY_SERVICE name, and a null context throws
        // NullPointerException here.
        this.telephonyManager = (TelephonyManager) this.context.getSystemService("phone");
    }

    /**
     * The class is not static, so its timer task can call the enclosing collector's getMnc, getLac
     * and getCid.
     */
    public class CellChangeMonitor {
        public static ChangeQuickRedirect changeQuickRedirect;
        /**
         * The last triple seen starts at 0,0,0, so the first poll always records. A first reading
         * of mnc 1, lac 4096, cid 200 differs and is stored, and a later identical reading adds
         * nothing.
         */
        public int cid = 0;
        public int lac = 0;
        public int mnc = 0;
        /**
         * Holds JSONObject entries, guarded by its own monitor in both the timer task and
         * takeRecords; takeRecords copies entries without removing them.
         */
        public final ArrayList records = new ArrayList();
        public final Timer timer = new Timer();

        /**
         * interval is the period in milliseconds between polls, and the first poll runs after 1
         * ms. Timer.schedule rejects a period of zero or less with IllegalArgumentException, and
         * each further call adds another task to the same timer.
         */
        public void startMonitoring(int interval) {
            if (PatchProxy.proxy(new Object[]{new Integer(interval)}, this, changeQuickRedirect, false, 100, new Class[]{Integer.TYPE}, Void.TYPE).isSupported) {
                return;
            }
            // records a new entry whenever the serving cell changes
            this.timer.schedule(new TimerTask() {
                public static ChangeQuickRedirect changeQuickRedirect;
                public JSONObject pending = new JSONObject();

                @Override
                public void run() {
                    if (!PatchProxy.proxy(new Object[0], this, changeQuickRedirect, false, 102, new Class[0], Void.TYPE).isSupported) {
                        // Holding the records lock across the read, the compare, the field update
                        // and the append makes them one step as seen from takeRecords.
                        synchronized (CellChangeMonitor.this.records) {
                            JSONObject data = new JSONObject();
                            int nmnc = CellCollector.this.getMnc();
                            int nlac = CellCollector.this.getLac();
                            int ncid = CellCollector.this.getCid();
                            // A change in any one of the three values counts as a new cell and
                            // replaces all three stored values.
                            if (nmnc != CellChangeMonitor.this.mnc || nlac != CellChangeMonitor.this.lac || ncid != CellChangeMonitor.this.cid) {
                                CellChangeMonitor.this.mnc = nmnc;
                                CellChangeMonitor.this.lac = nlac;
                                CellChangeMonitor.this.cid = ncid;
                                try {
                                    data.put("mnc", CellChangeMonitor.this.mnc);
                                    data.put("lac", CellChangeMonitor.this.lac);
                                    data.put("cid", CellChangeMonitor.this.cid);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                CellChangeMonitor.this.records.add(data);
                            }
                        }
                    }
                }
            }, 1, (long) interval);
        }

        /**
         * Builds a new JSONArray of the stored entries in insertion order, under the records lock.
         * The array holds the same JSONObject instances, and the list keeps them, so each call
         * returns everything recorded so far.
         */
        public JSONArray takeRecords() {
            PatchProxyResult result = PatchProxy.proxy(new Object[0], this, changeQuickRedirect, false, 101, new Class[0], JSONArray.class);
            if (result.isSupported) {
                return (JSONArray) result.result;
            }
            JSONArray pending = new JSONArray();
            synchronized (this.records) {
                Iterator it = this.records.iterator();
                while (it.hasNext()) {
                    pending.put((JSONObject) it.next());
                }
            }
            return pending;
        }
    }

    /**
     * Creates the monitor on first use but does not start it; startMonitoring must be called
     * separately.
     */
    public CellChangeMonitor getMonitor() {
        PatchProxyResult result = PatchProxy.proxy(new Object[0], this, changeQuickRedirect, false, 94, new Class[0], CellChangeMonitor.class);
        if (result.isSupported) {
            return (CellChangeMonitor) result.result;
        }
        if (this.monitor == null) {
            this.monitor = new CellChangeMonitor();
        }
        return this.monitor;
    }

    public int getMnc() {
        PatchProxyResult result = PatchProxy.proxy(new Object[0], this, changeQuickRedirect, false, 96, new Class[0], Integer.TYPE);
        if (result.isSupported) {
            return ((Integer) result.result).intValue();
        }
        // The operator string is the MCC followed by the MNC, and the MCC is three digits, so
        // substring(3) leaves the MNC. For example "46001" gives "01", parsed to 1, so leading
        // zeros are lost.
        String networkOperator = this.telephonyManager.getNetworkOperator();
        if (TextUtils.isEmpty(networkOperator)) {
            return -1;
        }
        // An empty or null operator, one of exactly three characters, one shorter than three
        // characters (StringIndexOutOfBoundsException) and non-digit text (NumberFormatException)
        // all yield -1.
        try {
            String mnc = networkOperator.substring(3);
            if (TextUtils.isEmpty(mnc)) {
                return -1;
            }
            return Integer.parseInt(mnc);
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * Starts from -1 and keeps it when the inner catches hit a null or mistyped getCellLocation
     * result or a SecurityException. The outer catch covers a failing getPhoneType.
     */
    @SuppressLint({"MissingPermission"})
    public int getCid() {
        PatchProxyResult result = PatchProxy.proxy(new Object[0], this, changeQuickRedirect, false, 97, new Class[0], Integer.TYPE);
        if (result.isSupported) {
            return ((Integer) result.result).intValue();
        }
        int cid = -1;
        try {
            // Branches on the phone type. NONE (0) and GSM (1) read a GsmCellLocation, CDMA (2)
            // reads a CdmaCellLocation, and any other value returns -1.
            int phoneType = this.telephonyManager.getPhoneType();
            if (phoneType == TelephonyManager.PHONE_TYPE_NONE || phoneType == TelephonyManager.PHONE_TYPE_GSM) {
                try {
                    cid = ((GsmCellLocation) this.telephonyManager.getCellLocation()).getCid();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (phoneType == TelephonyManager.PHONE_TYPE_CDMA) {
                try {
                    // On CDMA the base station id is put in the cid slot, so callers and the
                    // change monitor see it as "cid".
                    cid = ((CdmaCellLocation) this.telephonyManager.getCellLocation()).getBaseStationId();
                } catch (Exception e2) {
                    e2.printStackTrace();
                }
            }
            return cid;
        } catch (Exception e3) {
            return -1;
        }
    }

    /**
     * CDMA and other phone types always give -1 here, so on those devices only mnc and cid can
     * trigger a monitor record.
     */
    @SuppressLint({"MissingPermission"})
    public int getLac() {
        PatchProxyResult result = PatchProxy.proxy(new Object[0], this, changeQuickRedirect, false, 98, new Class[0], Integer.TYPE);
        if (result.isSupported) {
            return ((Integer) result.result).intValue();
        }
        int lac = -1;
        try {
            // Only phone types NONE (0) and GSM (1) yield a LAC, and every other value returns -1.
            int phoneType = this.telephonyManager.getPhoneType();
            if (phoneType == TelephonyManager.PHONE_TYPE_NONE || phoneType == TelephonyManager.PHONE_TYPE_GSM) {
                try {
                    lac = ((GsmCellLocation) this.telephonyManager.getCellLocation()).getLac();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return lac;
        } catch (Exception e2) {
            return -1;
        }
    }

    /**
     * Builds one array element per CellInfo, in getAllCellInfo order, through
     * CellInfoWrapper.toJson when isJson is true and toPlain otherwise.
     */
    @SuppressLint({"MissingPermission"})
    public JSONArray getCellInfos(boolean isJson) {
        // The boolean is passed to the proxy as a Byte of 1 or 0.
        PatchProxyResult result = PatchProxy.proxy(new Object[]{new Byte(isJson ? (byte) 1 : 0)}, this, changeQuickRedirect, false, 99, new Class[]{Boolean.TYPE}, JSONArray.class);
        if (result.isSupported) {
            return (JSONArray) result.result;
        }
        JSONArray cellDatas = new JSONArray();
        try {
            // Without ACCESS_FINE_LOCATION granted, the result is an empty array and
            // getAllCellInfo is never called.
            if (!PermissionUtils.hasPermission(this.context, "android.permission.ACCESS_FINE_LOCATION")) {
                return cellDatas;
            }
            List<CellInfo> cellInfos = this.telephonyManager.getAllCellInfo();
            if (cellInfos == null) {
                return cellDatas;
            }
            for (CellInfo cellInfo : cellInfos) {
                if (isJson) {
                    cellDatas.put(new CellInfoWrapper(cellInfo).toJson());
                } else {
                    cellDatas.put(new CellInfoWrapper(cellInfo).toPlain());
                }
            }
            return cellDatas;
        } catch (Exception e2) {
            // An exception partway through the loop returns the entries already added, not an
            // empty array.
            return cellDatas;
        }
    }
}
