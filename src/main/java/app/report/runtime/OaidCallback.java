/*
 * Receives the device identifier result and stores its OAID through OaidHelper. Whatever the
 * outcome, including a null result or a thrown exception, OaidHelper.oaidLatch is counted down so
 * any thread waiting on it is released.
 */
package app.report.runtime;

import com.qihoo360.ld.sdk.DeviceIdCallback;
import com.qihoo360.ld.sdk.DeviceIdInfo;

import com.qihoo.sdk.report.common.CommonUtil;
import com.qihoo.sdk.report.common.OaidHelper;

/**
 * <p>设置OAID</p>
 * <p>获取设备OAID</p>
 */
public final class OaidCallback implements DeviceIdCallback {
    @Override
    public void onValue(DeviceIdInfo deviceIdInfo) {
        try {
            if (null == deviceIdInfo) {
                CommonUtil.logWarn("DeviceIDHelper", "deviceIdInfo  is null", null);
                return;
            }
            OaidHelper.setOaid(deviceIdInfo.getOAID());
        } catch (Exception e) {
            CommonUtil.logErrorWithThrowable("DeviceIDHelper", "onValue", e);
        } finally {
            // This also runs after the early return for null input.
            OaidHelper.oaidLatch.countDown();
        }
    }
}
