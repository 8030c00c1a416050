/*
 * Builds and caches, per app key, the JSON header sent with reported data: device model, screen
 * size, OS version, device identifiers, session counts, network type, channel, package, app
 * version, and an ext sub-object for extra fields. createHeader assembles a fresh header.
 * getOrCreateHeader stores it in headerCache on first use, refreshes volatile fields on every
 * call, and returns a copy. setHeaderField, setCachedField, setWriteFlag and setTag change the
 * cached object in place, so each change shows up in the next copy. isSameHeader decides whether
 * two headers differ in the fields that matter.
 */
package com.qihoo.sdk.report.common;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.qihoo.sdk.qhdeviceid.QHDevice;
import com.qihoo.sdk.report.QHConfig;
import com.qihoo.sdk.report.QHStatAgent;
import com.qihoo.sdk.report.config.ControlFlag;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Create header data obj
 */
public final class HeaderBuilder {

    /*
     * header数据 Map<appkey,JSONObject>
     */
    public static HashMap<String, JSONObject> headerCache = new HashMap<>();

    /**
     * Stores the same object under appKey and appKey + "_all", so a change made through either
     * key, for example "k1" or "k1_all", shows under both.
     */
    public static synchronized void cacheHeader(String appKey, JSONObject header) {
        headerCache.put(appKey, header);
        headerCache.put(appKey + "_all", header);
    }

    /**
     * Returns null when either argument is null. The header is built once per key; later calls
     * reuse the cached object and refresh some of its fields in place.
     */
    public static synchronized JSONObject getOrCreateHeader(Context ctx, String appKey) {
        if (ctx == null || appKey == null) {
            return null;
        }
        if (!headerCache.containsKey(appKey)) {
            JSONObject header = createHeader(ctx, appKey);
            headerCache.put(appKey, header);
        }

        // 刷新一下ti
        JSONObject ret = headerCache.get(appKey);
        if (ret != null) {
            try {
                // The ti sequence id is regenerated on every call, so no two returned copies share
                // it.
                ret.put("ti", CommonUtil.generateSequenceId());

                // Only below Android Q and outside safe mode are m1 and ext.sid filled in. Each is
                // filled only while still empty, so a value found on an earlier call is kept.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && !QHConfig.isSafeModel(ctx)) {
                    // 检测是不是有了imei
                    String imeiField = JsonUtil.getString(ret, "m1", null);
                    String sidField = JsonUtil.getExtString(ret, "sid", null);
                    if (TextUtils.isEmpty(imeiField)) {
                        fillDeviceId(ctx, ret, QHDevice.DataType.IMEI, "m1");
                    }

                    if (TextUtils.isEmpty(sidField)) {
                        // If the header has no ext object, optJSONObject yields null, fillDeviceId
                        // swallows the resulting exception, and sid stays unset.
                        fillDeviceId(ctx, ret.optJSONObject("ext"), QHDevice.DataType.SerialNo, "sid");
                    }
                }

            } catch (Throwable ignore) {
            }
        }

        // 刷新一下实验test值
        try {
            if (QHStatAgent.qhABTestAPI != null) {
                String testValue = QHStatAgent.qhABTestAPI.getTestValue(ctx);
                // An empty test value becomes null, and putting null in an org.json object removes
                // the key, so ext loses the entry instead of holding an empty string.
                if (TextUtils.isEmpty(testValue)) {
                    testValue = null;
                }
                JsonUtil.putExt(ret, CommonUtil.base64Decode(AppConstants.encodedTestValue), testValue);
            }
        } catch (Throwable ignore) {
        }

        // 刷新一下自定义用户信息
        if (GlobalConfig.getControlFlag(ctx).isEnabled(6)) {
            try {
                String userName = SPUtils.getString(ctx, "uid", null);
                String accountProvider = SPUtils.getString(ctx, "uid_provider", null);
                JsonUtil.putSafe(ret, "u", userName);
                JsonUtil.putSafe(ret, "account_provider", accountProvider);
            } catch (Throwable ignore) {
            }
        }

        /*
         * 返回header的副本
         */
        JSONObject jsonObjCopy = null;
        try {
            // The string round trip gives the caller an independent copy, so edits to the result
            // do not reach the cache. If copying fails, the cached object itself is returned.
            jsonObjCopy = new JSONObject(ret.toString());
        } catch (Throwable e) {
            CommonUtil.logErrorWithThrowable("Header", "", e);
            return ret;
        }

        return jsonObjCopy;
    }

    /**
     * Returns an empty object when ctx is null. A Throwable partway through is caught, so the
     * header can come back holding only the fields set before the failure.
     */
    public static JSONObject createHeader(Context ctx, String appKey) {
        JSONObject header = new JSONObject();

        if (ctx == null) {
            CommonUtil.logError("Header", "createHeader时context对象为空");
            return header;
        }

        try {
            String mo, sc, bo, mf, pa, n, br, ch, op, co, la;
            // The global context is set before getSafeContext is called, and every lookup below
            // uses the context returned by getSafeContext.
            GlobalConfig.setContext(ctx);
            ctx = GlobalConfig.getSafeContext(ctx);

            WindowManager wm = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
            DisplayMetrics dm = new DisplayMetrics();
            wm.getDefaultDisplay().getMetrics(dm);
            ControlFlag ctlFlag = GlobalConfig.getControlFlag(ctx);

            if (ctlFlag.isEnabled(0)) {
                mo = android.os.Build.MODEL;
                JsonUtil.putSafe(header, "mo", mo);
            }
            int versionCode = CommonUtil.getVersionCode(ctx);
            JsonUtil.putSafe(header, "vc", versionCode);
            JsonUtil.putSafe(header, "sv", "2.17.7_dd3fbd2b");

            header.put("ti", CommonUtil.generateSequenceId());
            header.put("os", "android");
            // The screen size is formatted as width x height in pixels, for example "1080x2340".
            sc = dm.widthPixels + "x" + dm.heightPixels;
            header.put("sc", sc);
            header.put("ov", CommonUtil.getOsVersion());

            // In safe mode neither m1 nor ext.sid is written here. The serial goes into ext only
            // when it is non-empty.
            if (!QHConfig.isSafeModel(ctx)) {
                header.put("m1", QHDevice.getDeviceId(ctx, 20));
                String serialNo = QHDevice.getDeviceId(ctx, 2);
                if (!TextUtils.isEmpty(serialNo)) {
                    JsonUtil.putExt(header, "sid", serialNo);
                }
            }

            header.put("m2", CommonUtil.computeUniqueId(ctx));
            JsonUtil.putExt(header, "aaid", CommonUtil.getAndroidId());
            JsonUtil.putExt(header, "ldid", CommonUtil.getLdId());
            JsonUtil.putExt(header, "haros", CommonUtil.isOhosSystem());

            if (ctlFlag.isEnabled(13)) {
                String cpu = CommonUtil.readCpuInfo();
                header.put("cp", cpu);
            }

            // ls and ts are read through MultiProcessSpBridge from the QH_SDK_sessionID store, and
            // sn starts at 0.
            header.put("sn", 0);
            header.put("ls", MultiProcessSpBridge.getLongRemote(ctx, "QH_SDK_sessionID", "TotalSession")); // 统计APP的总共打开次数
            header.put("ts", MultiProcessSpBridge.getLongRemote(ctx, "QH_SDK_sessionID", "TodaySession"));// 统计APP的本日打开次数

            if (ctlFlag.isEnabled(3)) {
                bo = android.os.Build.BOARD;
                header.put("bo", bo);
            }
            header.put("ct", System.currentTimeMillis());

            if (ctlFlag.isEnabled(1)) {
                try {
                    TelephonyManager telMgr = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
                    String operator = (telMgr == null ? null : telMgr.getSimOperator());
                    op = CommonUtil.mapOperatorName(operator);
                    header.put("op", op);
                } catch (Throwable ignore) {
                }
            }

            if (ctlFlag.isEnabled(2)) {
                co = Locale.getDefault().getCountry();
                header.put("co", co);
            }

            n = CommonUtil.getAppName(ctx);
            header.put("n", n);
            int ne = CommonUtil.getConnectionType(ctx);
            header.put("ne", ne);

            if (ctlFlag.isEnabled(5)) {
                mf = android.os.Build.MANUFACTURER;
                header.put("mf", mf);
            }

            if (ctlFlag.isEnabled(4)) {
                br = android.os.Build.BRAND;
                header.put("br", br);
            }
            if (ctlFlag.isEnabled(10)) {
                la = Locale.getDefault().getLanguage();
                header.put("la", la);
            }
            ch = CommonUtil.getChannel(ctx);
            header.put("ch", ch);
            pa = ctx.getPackageName();
            header.put("pa", pa);
            header.put("k", appKey);

            // With flag index 8 enabled, the header gets the stored tag and the ten ext tag
            // fields.
            if (ctlFlag.isEnabled(8)) {
                header.put("tag", ReportStorage.getString(ctx, "tag", null));
                // 自定义属性放这里。
                fillTags(ctx, header);
            }

            if (ctlFlag.isEnabled(6)) {
                header.put("u", ReportStorage.getString(ctx, "uid", null));
            }

            header.put("vn", GlobalConfig.getAppVersion());
            header.put("lv", GlobalConfig.lastVersion);

            // Location is added only when both flag indices are enabled and both coordinates are
            // non-null.
            if (ctlFlag.isEnabled(14) && ctlFlag.isEnabled(15)) {
                String latitude = QHConfig.latitude;
                String longitude = QHConfig.longitude;
                if (latitude != null && longitude != null) {
                    header.put("lt", latitude);
                    header.put("lo", longitude);
                }
            }
            JsonUtil.putExt(header, "tz", GlobalConfig.getTimeZoneOffset());
            // abt and ab are read through GlobalConfig.appContext rather than ctx.
            JsonUtil.putExt(header, "abt", ReportStorage.getString(GlobalConfig.appContext, "AbTestCase", null));
            JsonUtil.putExt(header, "ab", ReportStorage.getString(GlobalConfig.appContext, "AbTestTag", null));

            JsonUtil.putExt(header, "cid", "YOUR_CHANNEL_GUARD_ID");

        } catch (Throwable e) {
            // The stack trace is reported through onError only when bit 2 of the feedback flags is
            // set.
            if (CommonUtil.isFlagSet(GlobalConfig.feedback, 2)) {
                QHStatAgent.onError(ctx, CommonUtil.getStackTraceString(e), "dcsdk");
            }
            CommonUtil.logErrorWithThrowable("Header", "", e);
        }

        return header;
    }

    // 更新某一个字段
    public static synchronized void setHeaderField(Context ctx, String appKey, String field, Object obj) {
        // Does nothing for an app key with no cached header.
        try {
            if (!headerCache.containsKey(appKey)) {
                return;
            }
            boolean tag = field.equals("tag");
            boolean user = field.equals("u");
            if (tag || user) {
                ControlFlag flag = GlobalConfig.getControlFlag(ctx);

                // Because && binds tighter than ||, this reads as (tag and index 8 disabled) or (u
                // and index 6 disabled). In either case the value becomes null, which removes the
                // field.
                if (tag && (!flag.isEnabled(8)) || user && (!flag.isEnabled(6))) {
                    obj = null;
                }
            }
            JsonUtil.putSafe(headerCache.get(appKey), field, obj);
        } catch (Throwable e) {
            CommonUtil.logErrorWithThrowable("Header", "", e);
        }
    }

    //只做字段的更新，并不会对本地文件做持久化。
    public static synchronized void setCachedField(String appKey, String field, Object value) {
        // Writes into the ext object of the cached header. When the key is not cached, the header
        // is null and putExt just returns false.
        try {
            JSONObject header = headerCache.get(appKey);
            JsonUtil.putExt(header, field, value);
        } catch (Throwable e) {
            CommonUtil.logErrorWithThrowable("Header", "", e);
        }

    }

    // 获取header
    public static JSONObject getHeader(Context ctx, String appKey) {
        return getOrCreateHeader(ctx, appKey);
    }

    /**
     * Keeps any existing non-empty value under key and writes only a non-empty identifier. Any
     * exception, including one from a null header, is ignored.
     */
    public static void fillDeviceId(final Context context, final JSONObject header, final QHDevice.DataType type, final String key) {
        try {
            String field = header.optString(key, null);
            if (!TextUtils.isEmpty(field)) {
                return;
            }
            String result = QHDevice.getDeviceId(context, type);
            if (TextUtils.isEmpty(result)) {
                return;
            }
            header.put(key, result);
        } catch (Exception ignore) {
        }
    }

    /**
     * 刷新PA字段
     */
    public static synchronized void refreshHeader(Context context) {
        // Rebuilds the header for the stored app key and replaces the cache entry, so fields set
        // earlier through the setters are dropped. The appKey + "_all" entry is left as it was.
        String key = CommonUtil.loadAppKey(context);
        if (null == key) {
            return;
        }
        JSONObject header = createHeader(context, key);
        headerCache.put(key, header);
    }

    /**
     * ext.se is "1" when state is true and removed otherwise. isSameHeader compares se, so
     * toggling it makes two headers differ.
     */
    public static synchronized void setWriteFlag(Context ctx, boolean state) {
        String appKey = CommonUtil.loadAppKey(ctx);
        if (!headerCache.containsKey(appKey)) {
            return;
        }
        // header cache一定有值
        JSONObject header = headerCache.get(appKey);
        if (state) {
            JsonUtil.putExt(header, "se", "1");
        } else {
            JsonUtil.putExt(header, "se", null);
        }
    }

    /**
     * Maps a zero-based index to a one-based key: 0 gives "tag1" and 9 gives "tag10".
     */
    public static String tagName(int index) {
        return "tag" + (index + 1);
    }

    public static void setTag(Context context, String value, int index) {
        String _tag = tagName(index);
        setCachedField(CommonUtil.loadAppKey(context), _tag, value);
    }

    /**
     * Expects at least ten entries from getHeaderExtTags; a shorter array throws out of the loop.
     * Each tag is written both to the cached header's ext and to the given header's ext.
     */
    public static void fillTags(final Context context, final JSONObject header) {
        String[] tags = ReportStorage.getHeaderExtTags(context);
        for (int i = 0; i < 10; i++) {
            String key = tagName(i);
            String value = tags[i];
            setCachedField(CommonUtil.loadAppKey(context), key, value);
            JsonUtil.putExt(header, key, value);
        }
    }

    // 比较两个Header是否相同
    public static boolean isSameHeader(JSONObject oldHeader,
                                       long oldTimeStamp, JSONObject newHeader, long newTimeStamp) {
        // Returns false on a null header, on a missing k or vn (getString throws and the catch
        // returns false), or on any difference in the fields checked. All comparisons ignore case
        // except se.
        try {
            if (oldHeader == null || newHeader == null) {
                CommonUtil.logDebug("Header", "基础信息为空");
                return false;
            }

            String old_k = oldHeader.getString("k");
            String new_k = newHeader.getString("k");
            String old_vn = oldHeader.getString("vn");
            String new_vn = newHeader.getString("vn");
            String old_userid = JsonUtil.getString(oldHeader, "u", "");
            String new_userid = JsonUtil.getString(newHeader, "u", "");
            String old_pa = JsonUtil.getString(oldHeader, "pa", "");
            String new_pa = JsonUtil.getString(newHeader, "pa", "");

            if (!old_k.equalsIgnoreCase(new_k)) {
                CommonUtil.logDebug("Header", "appkey有变化");
                return false; // appkey有变化
            }
            if (!old_vn.equalsIgnoreCase(new_vn)) {
                CommonUtil.logDebug("Header", "版本已有变化");
                return false; // 版本已有变化
            }

            // Any two positive timestamps count as different. Only when at least one is zero or
            // negative, for example 0 and 5, does the comparison continue.
            if (oldTimeStamp > 0 && newTimeStamp > 0) {
                CommonUtil.logDebug("Header", "type已有变化");
                return false;
            }
            if (!old_userid.equalsIgnoreCase(new_userid)) {
                CommonUtil.logDebug("Header", "UserId已有变化");
                return false; // userId变了
            }
            if (!old_pa.equalsIgnoreCase(new_pa)) {
                CommonUtil.logDebug("Header", "PackageName已有变化");
                return false; // packageName 变了
            }

            // abtest param有变化
            String oldTestID = JsonUtil.getExtString(oldHeader, "abt", "");
            String oldStrategy = JsonUtil.getExtString(oldHeader, "ab", "");
            String newTestID = JsonUtil.getExtString(newHeader, "abt", "");
            String newStrategy = JsonUtil.getExtString(newHeader, "ab", "");
            if (!oldTestID.equalsIgnoreCase(newTestID)
                    || !oldStrategy.equalsIgnoreCase(newStrategy)) {
                CommonUtil.logDebug("Header", "ABTest已有变化");
                return false;
            }

            // Compares the ext value stored under the key decoded from
            // AppConstants.encodedTestValue.
            String oldValue = JsonUtil.getExtString(oldHeader, CommonUtil.base64Decode(AppConstants.encodedTestValue), "");
            String newValue = JsonUtil.getExtString(newHeader, CommonUtil.base64Decode(AppConstants.encodedTestValue), "");
            if (!oldValue.equalsIgnoreCase(newValue)) {
                return false;
            }

            // 模拟点击权限
            String oldSimClick = JsonUtil.getExtString(oldHeader, "as", "");
            String newSimClick = JsonUtil.getExtString(newHeader, "as", "");
            if (!oldSimClick.equalsIgnoreCase(newSimClick)) {
                return false;
            }
            String se1 = JsonUtil.getExtString(oldHeader, "se", "");
            String se2 = JsonUtil.getExtString(newHeader, "se", "");
            if (!se1.equals(se2)) {
                CommonUtil.logDebug("Header", "数据写入位置发生变化");
                return false;
            }
            return true;
        } catch (Throwable e) {
            return false;
        }
    }

    // 合并外部自定义portion
    public static void mergeHeader(Context context, String appKey, JSONObject src) {
        // Copies into src only the keys it lacks, so src keeps its own values: src {"k":"a"} keeps
        // "a". A null header from getOrCreateHeader ends in the silent catch.
        if (src == null) {
            return;
        }
        try {
            JSONObject header = getOrCreateHeader(context, appKey);

            // 把header中src没有的字段补到src里
            Iterator iter = header.keys();
            String key = "";
            while (iter.hasNext()) {
                key = (String) iter.next();
                if (!src.has(key)) {
                    src.put(key, header.get(key));
                }
            }
        } catch (Throwable e) {
        }

    }
}
