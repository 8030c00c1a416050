/*
 * Answers string-keyed calls that arrive over the binder interface and always returns a fresh,
 * non-null Bundle. A client-info request gathers the package name, fixed version values and device
 * identifiers into one JSON string under KEY_HOST_RESULT. A realtime-info request reports the
 * logger's three flags, but only for the one item key it supports. An empty or unknown method name
 * gets an empty Bundle, so callers can read the result without a null check.
 */
package app.host.ipc;

import android.os.Bundle;
import android.text.TextUtils;

import app.ipc.HostWrapper;
import app.util.ContextHolder;
import app.util.Logger;

import com.qihoo.sdk.report.common.Md5Util;
import com.qihoo.utils.DeviceUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class HostWrapperImpl extends HostWrapper.Stub {

    @Override
    public Bundle call(String method, String arg, Bundle bundle) {

        if (TextUtils.isEmpty(method)) {
            return new Bundle();
        }
        // The class loader must be set before any value is read from the caller's bundle.
        BundleUtils.applyClassLoader(bundle);

        switch (method) {
            case "METHOD_GET_CLIENT_INFO":{
                JSONObject resultJson = new JSONObject();
                try {
                    resultJson.put("pkgName", ContextHolder.appContext.getPackageName());
                    resultJson.put("version_code", 100010000);
                    resultJson.put("version_name", "1.0.0");
                    resultJson.put("imei", DeviceUtils.getImei(ContextHolder.appContext));
                    resultJson.put("imei_md5", Md5Util.md5(DeviceUtils.getImei(ContextHolder.appContext)));
                    resultJson.put("imei2", DeviceUtils.getImei2(ContextHolder.appContext));
                    resultJson.put("oaid", DeviceUtils.getOaid());
                    resultJson.put("serialNum", DeviceUtils.getSerialNum());

                    Logger.log("QHStatAgentProxy", "host impl getClientInfo oaid = " + DeviceUtils.getOaid());

                } catch (JSONException e) {
                    // A JSON failure is only printed, and the reply still carries every field put
                    // before the failure.
                    e.printStackTrace();
                }
                Bundle extras = new Bundle();
                extras.putString("KEY_HOST_RESULT", resultJson.toString());
                return extras;
            }

            case "METHOD_GET_REALTIME_INFO": {
                if (bundle != null) {
                    String key = bundle.getString("GET_REALTIME_INFO_ITEM_KEY");
                    if (!TextUtils.isEmpty(key)) {
                        // Only REALTIME_KEY_LOG sets matchs; any other key leaves it false and
                        // falls through to the empty Bundle below.
                        String resultKey = null;
                        boolean matchs = false;
                        switch (key) {
                            case "REALTIME_KEY_LOG":
                                resultKey = "REALTIME_KEY_LOG";
                                matchs = true;
                                break;
                        }
                        if (matchs) {
                            Bundle extras = new Bundle();
                            // log, 可打印log, 可输出文件.
                            extras.putBoolean(resultKey + "_IS_DEBUG", Logger.debugEnabled.get());
                            // Each result key is the item key plus a suffix, e.g.
                            // REALTIME_KEY_LOG_CAN_LOG.
                            extras.putBoolean(resultKey + "_CAN_LOG", Logger.canLog());
                            extras.putBoolean(resultKey + "_WRITE_FILE", Logger.writeFileEnabled.get());
                            return extras;
                        }
                    }
                }
                return new Bundle();
            }

            default:
                return new Bundle();
        }
    }
}
