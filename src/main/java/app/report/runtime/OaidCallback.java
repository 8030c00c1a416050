package app.report.runtime;

import com.qihoo360.ld.sdk.DeviceIdCallback;
import com.qihoo360.ld.sdk.DeviceIdInfo;

import com.qihoo.sdk.report.common.i;

/**
 * <p>设置OAID</p>
 * <p>获取设备OAID</p>
 */
public final class OaidCallback implements DeviceIdCallback {
    @Override
    public void onValue(DeviceIdInfo deviceIdInfo) {
        try {
            if (null == deviceIdInfo) {
                com.qihoo.sdk.report.common.e.a("DeviceIDHelper", "deviceIdInfo  is null", null);
                return;
            }
            i.a = deviceIdInfo.getOAID();
        } catch (Exception e) {
            com.qihoo.sdk.report.common.e.b("DeviceIDHelper", "onValue", e);
        } finally {
            i.c.countDown();
        }
    }
}
