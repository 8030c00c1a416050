package com.qihoo.sdk.report.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MultiprocessSharedPreferencesTest {
    @Test
    public void valuesGoThroughTheProviderAndChangesAreBroadcast() {
        Context ctx = RuntimeEnvironment.getApplication();
        SharedPreferences writer = new MultiprocessSharedPreferences(ctx, "msp_test", Context.MODE_PRIVATE);
        SharedPreferences reader = new MultiprocessSharedPreferences(ctx, "msp_test", Context.MODE_PRIVATE);
        List<String> changed = new ArrayList<>();
        reader.registerOnSharedPreferenceChangeListener((prefs, key) -> changed.add(key));

        assertTrue(writer.edit().putString("name", "v").putLong("count", 5L).putBoolean("on", true).commit());
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("v", reader.getString("name", null));
        assertEquals(5L, reader.getLong("count", 0L));
        assertTrue(reader.getBoolean("on", false));
        assertEquals("the provider's file holds it", "v", SharedPrefsImpl.getInstance(ctx, "msp_test").getString("name", null));
        assertEquals(3, changed.size());
        assertTrue(changed.contains("count"));

        assertTrue(writer.edit().remove("name").commit());
        assertFalse(reader.contains("name"));
        assertTrue(writer.edit().clear().commit());
        assertTrue(reader.getAll().isEmpty());
    }
}
