package com.qihoo.antispam.holmes.info.qdasoaid;

import com.qihoo360.ld.sdk.DeviceIdCallback;
import com.qihoo360.ld.sdk.DeviceIdInfo;
import com.qihoo360.ld.sdk.LDSdk;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Reads the advertising id (OAID) that the LD SDK gets from the device's id service, waiting for
 * its callback up to a limit.
 */
public class OAIDAIDLLoader {
    /**
     * The OAID, or "" when the device gives none or the wait runs out.
     */
    public static String getoaidSync(long timeout, TimeUnit unit) {
        // A one-element array, so the anonymous callback can write the result. It stays "" unless
        // the callback delivers a supported, non-null id.
        final String[] oaid = {""};
        final CountDownLatch latch = new CountDownLatch(1);
        try {
            LDSdk.getOAID(new DeviceIdCallback() {
                @Override
                public void onValue(DeviceIdInfo info) {
                    if (info != null && info.isSupported() && info.getOAID() != null) {
                        oaid[0] = info.getOAID();
                    }
                    // Counted down on every callback, supported or not. A device without OAID
                    // support ends the wait at once instead of using up the timeout.
                    latch.countDown();
                }
            });
            // The await result is not checked. After a timeout the current value, "", is returned,
            // and a later callback writes into an array no caller reads any more.
            latch.await(timeout, unit);
        } catch (Exception e) {
        }
        return oaid[0];
    }
}
