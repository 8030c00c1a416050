/*
 * Fills two static maps with request parameters. deviceParams adds the SDK, OS, locale, screen,
 * app version and device-type values, and abTestParams adds device identifiers, carrier, network,
 * package, channel, user and joined-test values. Each call writes into and returns the same map
 * instance, so every caller shares it, and keys from earlier calls stay unless they are
 * overwritten or removed. Screen values come from static AbTestManager fields, and those fields
 * must be set before the call for dw, dh and dt to appear.
 */
package abtest.client;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import app.deviceid.IdStore;

import com.qihoo.sdk.qhdeviceid.QHDevice;
import com.qihoo.sdk.report.QHConfig;
import com.qihoo.sdk.report.abtest.ABTestConfig;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Collects the device and a/b test parameters into shared maps.
 *
 */
public final class ReportParams {
    /**
     * abTestParams removes only testList, so identifier keys written by an earlier call stay in
     * the map even when a later call runs in safe mode.
     */
    public static Map<String, Object> abTestMap = new HashMap<String, Object>();
    public static Map<String, Object> deviceMap = new HashMap<String, Object>();

    public static Map<String, Object> deviceParams(Context context, String appKey) {
        deviceMap.put("sv", "2.17.7_dd3fbd2b");
        deviceMap.put("os", "android");
        deviceMap.put("ov", com.qihoo.sdk.report.common.CommonUtil.getOsVersion());
        deviceMap.put("la", Locale.getDefault().getLanguage());
        // A width or height of zero is treated as unknown, so its key is not written on this call.
        if (AbTestManager.screenWidth != 0) {
            deviceMap.put("dw", AbTestManager.screenWidth);
        }
        if (AbTestManager.screenHeight != 0) {
            deviceMap.put("dh", AbTestManager.screenHeight);
        }
        deviceMap.put("vn", com.qihoo.sdk.report.common.GlobalConfig.getAppVersion());
        deviceMap.put("vc", com.qihoo.sdk.report.common.CommonUtil.getVersionCode(context));
        deviceMap.put("br", Build.BRAND);
        deviceMap.put("mo", Build.MODEL);
        // The stored value defaults to 0 when it is absent, and only positive times are sent.
        long lastNotifyTime = IdStore.getSharedLong(context, appKey, "lnt", 0L);
        if (lastNotifyTime > 0) {
            deviceMap.put("lnt", lastNotifyTime);
        }
        // dt is set only when both dimensions are known, because the diagonal needs both.
        if (AbTestManager.screenWidth != 0 && AbTestManager.screenHeight != 0) {
            // Pixels per inch are taken as 160 times the density. For example, a density of 3.0
            // gives 480.
            double dpiX = 160 * AbTestManager.density;
            // 屏幕对角线尺寸，单位：英寸
            double screenInches = Math.sqrt(Math.pow(AbTestManager.screenWidth, 2)
                    + Math.pow(AbTestManager.screenHeight, 2)) / dpiX;
            // The bands are: under 2 inches is others, 2 to 6 inclusive is phone, and over 6 is
            // pad. For example, 1080x1920 at density 3.0 gives about 2203/480 = 4.6, which is a
            // phone, and 1600x2560 at density 2.0 gives about 3019/320 = 9.4, which is a pad.
            if (screenInches < 2) {
                deviceMap.put("dt", "android-others");
            } else {
                if (screenInches >= 2 && screenInches <= 6) {
                    deviceMap.put("dt", "android-phone");
                } else {
                    deviceMap.put("dt", "android-pad");
                }
            }
        }
        return deviceMap;
    }

    public static Map<String, Object> abTestParams(Context context, ABTestConfig config,
            String appKey) {
        TelephonyManager telManager = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
        // When the telephony service is absent, a null operator is passed to mapOperatorName.
        String operator = telManager == null ? null : telManager.getSimOperator();
        // The device identifiers are added only when safe mode is off.
        if (!QHConfig.isSafeModel(context)) {
            abTestMap.put("m1", QHDevice.getDeviceId(context, QHDevice.DataType.IMEI));
            abTestMap.put("m2", com.qihoo.sdk.report.common.CommonUtil.computeUniqueId(context));
            abTestMap.put("aaid", com.qihoo.sdk.report.common.CommonUtil.getAndroidId());
            abTestMap.put("sid", QHDevice.getDeviceId(context, QHDevice.DataType.SerialNo));
        }
        abTestMap.put("ldid", com.qihoo.sdk.report.common.CommonUtil.getLdId());
        abTestMap.put("bo", Build.BOARD);
        abTestMap.put("op", com.qihoo.sdk.report.common.CommonUtil.mapOperatorName(operator));
        abTestMap.put("co", Locale.getDefault().getCountry());
        abTestMap.put("ne", com.qihoo.sdk.report.common.CommonUtil.getNetType(context));
        abTestMap.put("mf", Build.MANUFACTURER);
        abTestMap.put("pa", context.getPackageName());
        abTestMap.put("tz", com.qihoo.sdk.report.common.GlobalConfig.getTimeZoneOffset());
        abTestMap.put("ch", config.channel);
        abTestMap.put("u", config.userId);

        // The stored list defaults to an empty string, and the key is removed then so that a list
        // from an earlier call is not sent again.
        String property = IdStore
                .getSharedString(context, appKey, "join_abtest_testList", "");
        if (!TextUtils.isEmpty(property)) {
            abTestMap.put("testList", property);
        } else {
            abTestMap.remove("testList");
        }
        return abTestMap;
    }
}
