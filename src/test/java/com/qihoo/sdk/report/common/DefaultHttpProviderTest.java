package com.qihoo.sdk.report.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.qihoo.sdk.report.QHConfig;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class DefaultHttpProviderTest {

    @After
    public void tearDown() {
        // pinnedKeys is static; clearing it lets other tests connect unpinned.
        QHConfig.pinnedKeys.clear();
    }

    @Test
    public void pinnedKeysRefuseAServerWhoseCertificateIsNotPinned() throws Exception {
        StandInServer https = StandInServer.startHttps();
        try {
            https.serve("/config", "{}");
            QHConfig.pinnedKeys.add("0000000000000000000000000000000000000000000000000000000000000000");
            // With pins set and none matching this certificate, doGet throws.
            try {
                new DefaultHttpProvider().doGet(https.url("/config"), null);
                fail("unpinned certificate accepted");
            } catch (Exception expected) {
            }
            // The connection is refused before any request reaches the server.
            assertEquals(0, https.received().size());

            // The certificate's own fingerprint lets the same request through, even with the other
            // pin still listed.
            QHConfig.pinnedKeys.add(DefaultHttpProvider.fingerprint(https.certificate()));
            assertEquals(200, new DefaultHttpProvider().doGet(https.url("/config"), null).getResponseCode());
        } finally {
            https.close();
        }
    }

    @Test
    public void aPinnedCertificateIsRefusedForAHostItDoesNotName() throws Exception {
        StandInServer https = StandInServer.startHttps();
        try {
            https.serve("/config", "{}");
            // A pinned certificate still fails the hostname check, so pinning does not replace it.
            QHConfig.pinnedKeys.add(DefaultHttpProvider.fingerprint(https.certificate()));
            try {
                // the certificate names 127.0.0.1 only
                new DefaultHttpProvider().doGet(https.url("/config").replace("127.0.0.1", "localhost"), null);
                fail("certificate for another host accepted");
            } catch (Exception expected) {
            }
            assertEquals(0, https.received().size());
        } finally {
            https.close();
        }
    }
}
