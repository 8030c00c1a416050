/*
 * Answers one OAID request through a callback. It calls back null when the MSA SDK is disabled in
 * config, its library did not load, or anything throws. Otherwise it returns the OAID kept in
 * OaidHelper's static cache. Only on a cache miss does it hand the callback to requestId, which
 * then owns answering it.
 */
package app.tasks;

import android.content.Context;

import com.qihoo360.ld.sdk.DeviceIdCallback;
import com.qihoo360.ld.sdk.internals.DataType;
import com.qihoo360.ld.sdk.internals.DeviceIdCache;
import com.qihoo360.ld.sdk.internals.DeviceIdProvider;
import com.qihoo360.ld.sdk.internals.OaidHelper;
import com.qihoo360.ld.sdk.util.LDLog;

public final class OaidTask implements Runnable {
    public final DeviceIdProvider owner;
    public final DeviceIdCallback callback;


    public OaidTask(DeviceIdProvider owner, DeviceIdCallback callback) {
        this.owner = owner;
        this.callback = callback;
    }

    @Override
    public final void run() {
        DeviceIdCache cache = DeviceIdProvider.getCache(owner);
        DeviceIdCallback callback = this.callback;
        DataType type = DataType.OAID;

        try {
            if (!cache.config.isEnableMsaSdk()) {
                LDLog.warn("getOAID msa sdk is disable ");
                callback.onValue(null);
                return;
            }

            OaidHelper idHelper = cache.oaidHelper;
            Context context = cache.context;
            if (!OaidHelper.msaLoaded) {
                callback.onValue(null);
                LDLog.debug("load msa so failed" );
                return;
            }else {

                // A non-null cached value skips requestId entirely, so repeated requests reuse the
                // first OAID found.
                if(OaidHelper.cachedOaid != null){
                    LDLog.debug(" user memory cache oaid" );
                    callback.onValue(OaidHelper.cachedOaid);
                    return;
                }
                idHelper.requestId(context,callback,type);

            }
        } catch (Throwable throwable) {
            // Catching Throwable covers Errors as well as exceptions, so the callback still
            // receives null instead of never being answered.
            LDLog.error("DeviceManager.getOAID occur  exceptioin", throwable);
            callback.onValue(null);
        }
    }
}
