package com.qihoo.sdk.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;

import com.qihoo.sdk.report.QHStatAgent.DataUploadLevel;
import com.qihoo.sdk.report.QHStatAgent.SamplingPlan;

import java.util.Collections;
import java.util.HashMap;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class QHStatAgentAccountTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        SdkTestSupport.start();
        QHStatAgent.init(app);
        SdkTestSupport.drain();
    }

    @After
    public void tearDown() {
        SdkTestSupport.reset();
    }

    private static JSONObject seg(String event) throws Exception {
        return SdkTestSupport.event(event).getJSONObject("seg");
    }

    @Test
    public void accountAndCommerceEventsAreSentWithTheirFields() throws Exception {
        // An empty account id sends no login event.
        QHStatAgent.onAccountLogin("");
        SdkTestSupport.drain();
        assertFalse(SdkTestSupport.sent().contains("$account_login"));

        QHStatAgent.onAccountLogin("u-1", "phone");
        SdkTestSupport.drain();
        JSONObject login = SdkTestSupport.report("$account_login");
        // The logged-in id travels in the report header as "u".
        assertEquals("u-1", login.getJSONObject("header").getString("u"));
        assertEquals("phone", seg("$account_login").getString("accountProvider"));

        QHStatAgent.onRegister("u-2", "mail", new HashMap<>(Collections.singletonMap("age", (Object) 3)));
        QHStatAgent.onOrder("o-1", "CNY", 9.5);
        QHStatAgent.onPay("o-1", 9.5, Collections.singletonMap("way", (Object) "card"));
        SdkTestSupport.drain();
        JSONObject register = seg("$on_register");
        assertEquals("u-2", register.getString("accountId"));
        assertEquals("mail", register.getString("accountProvider"));
        assertEquals(3, register.getInt("age"));
        JSONObject order = seg("$order");
        assertEquals("o-1", order.getString("$transactionId"));
        assertEquals(9.5, order.getDouble("$currencyAmount"), 0);
        JSONObject pay = seg("$on_pay");
        assertEquals("card", pay.getString("way"));
        assertEquals(9.5, pay.getDouble("amount"), 0);

        QHStatAgent.onAccountLogout();
        SdkTestSupport.drain();
        // Logout names the id from onAccountLogin ("u-1"), not the one passed to onRegister.
        assertEquals("u-1", seg("$account_logout").getString("accountId"));
        // The (String) cast chooses between onEvent overloads for the null argument.
        QHStatAgent.onEvent(app, "afterLogout", (String) null, 1, DataUploadLevel.L9, SamplingPlan.A);
        SdkTestSupport.drain();
        // After logout, later reports carry no "u" in their header.
        assertFalse(SdkTestSupport.report("afterLogout").getJSONObject("header").has("u"));
    }
}
