/*
 * Receives the asynchronous OAID result that StatAgentProxy requests. It publishes the id in
 * DeviceUtils.oaid and saves a non-empty value to device_id.conf under the key oaid.
 */
package stat.proxy;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import app.deviceid.IdStore;
import app.util.ContextHolder;
import app.util.Logger;

import com.qihoo.utils.DeviceUtils;
import com.qihoo360.ld.sdk.DeviceIdCallback;
import com.qihoo360.ld.sdk.DeviceIdInfo;

/**
 * oaid 的异步获取
 */
public final class OaidCallback implements DeviceIdCallback {
    @Override
    public void onValue(DeviceIdInfo oaid) {
        // A null result and an unsupported device only log, and DeviceUtils.oaid keeps its old
        // value.
        if (oaid == null) {
            Logger.error("QHStatAgentProxy", "unable load device ids");
            return;
        }
        if (oaid.isSupported()) {
            Logger.info("QHStatAgentProxy", "process: " + (IdStore.debugEnabled ? "persistent" : "") + ",fetch oaid:" + oaid.getOAID());
            String id = oaid.getOAID();
            // A null id from a supported device becomes an empty string in memory and is not
            // written to preferences.
            if (id == null) {
                id = "";
            }
            DeviceUtils.oaid = id;
            if (!TextUtils.isEmpty(id)) {
                // apply() writes asynchronously; this needs ContextHolder.appContext to be set.
                SharedPreferences.Editor editor = ContextHolder.appContext.getSharedPreferences("device_id.conf", Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS).edit();
                editor.putString("oaid", id);
                editor.apply();
            }
        } else {
            Logger.info("QHStatAgentProxy", "oaid is not support");
        }
    }
}
