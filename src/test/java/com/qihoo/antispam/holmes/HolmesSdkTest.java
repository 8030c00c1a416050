package com.qihoo.antispam.holmes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Build;

import com.qihoo.antispam.holmes.config.HolmesConfig;
import com.qihoo.antispam.holmes.config.SdkConstants;
import com.qihoo.antispam.holmes.storage.LocalStore;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class HolmesSdkTest {

    /**
     * init's scheduler fetches the cloud config, then uploads the fields it names; the id the
     * server issues is the qcid; a behaviour event recorded before init reaches the local store.
     */
    @Test
    public void initFetchesConfigUploadsItsFieldsAndKeepsTheIssuedId() throws Exception {
        try (StandInServer server = StandInServer.start()) {
            // Each Build field carries a flag: ":1" is collected and ":0" is not, as the nq19 and
            // nq20 asserts show.
            server.holmesConfig("{\"config_time\":\"t1\",\"cloud_config_version\":\"v1\",\"aes_key\":\"k\","
                    + "\"risk_characteristics\":\"r\",\"devices_info\":{\"commands\":\"c\",\"files\":\"f\","
                    + "\"class_field\":[{\"class\":\"Build\",\"fields\":[\"nq19:1\",\"nq20:0\"]}]}}");
            SdkConstants.configUrl = server.url("/holmes/config");
            SdkConstants.uploadUrl = server.url("/holmes/upload");
            Context app = RuntimeEnvironment.getApplication();
            HolmesConfig config = new HolmesConfig();
            config.mProductId = "p1";
            // A login recorded before init must still reach the local store.
            HolmesSdk.onAccountLogin("u1", 2);
            HolmesSdk.init(app, config);

            StandInServer.Received upload = server.await("/holmes/upload", 30000);
            assertNotNull("no upload", upload);
            // Exactly one config fetch comes before the upload.
            assertEquals(1, server.received("/holmes/config").size());
            assertEquals("p1", upload.form.get("productId"));
            JSONObject payload = new JSONObject(upload.decoded.get(0)).getJSONObject("data");
            JSONObject newInfo = payload.getJSONObject("d").getJSONObject("new_info");
            // nq19 is filled from Build.PRODUCT.
            assertEquals(Build.PRODUCT, newInfo.getString("nq19"));
            assertTrue(!newInfo.has("nq20"));
            assertEquals("v1", newInfo.getString("cloud_config_version"));
            assertEquals("k", payload.getString("aes_key"));

            String id = new JSONObject(upload.reply).getString("id");
            // The qcid and the last login are stored after the upload reply arrives, so both are
            // polled for up to 10 s.
            long end = System.currentTimeMillis() + 10000;
            while ((!id.equals(HolmesSdk.getqcid(app, "p1")) || LocalStore.getLastLogin().isEmpty())
                    && System.currentTimeMillis() < end) {
                Thread.sleep(50);
            }
            assertEquals(id, HolmesSdk.getqcid(app, "p1"));
            assertEquals("u1", new JSONObject(LocalStore.getLastLogin()).getString("account"));
        }
    }
}
