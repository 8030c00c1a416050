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

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class MultiprocessSharedPreferencesTest {
    @Test
    public void valuesGoThroughTheProviderAndChangesAreBroadcast() {
        // Two instances on one name share the provider's file, so what one commits the other
        // reads.
        Context ctx = RuntimeEnvironment.getApplication();
        SharedPreferences writer = new MultiprocessSharedPreferences(ctx, "msp_test", Context.MODE_PRIVATE);
        SharedPreferences reader = new MultiprocessSharedPreferences(ctx, "msp_test", Context.MODE_PRIVATE);
        List<String> changed = new ArrayList<>();
        // The listener sits on the reader, so it only fires if the writer's changes are broadcast
        // to other instances.
        reader.registerOnSharedPreferenceChangeListener((prefs, key) -> changed.add(key));

        assertTrue(writer.edit().putString("name", "v").putLong("count", 5L).putBoolean("on", true).commit());
        // Change notices are posted to the main looper; until it is idled, the list stays empty.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("v", reader.getString("name", null));
        assertEquals(5L, reader.getLong("count", 0L));
        assertTrue(reader.getBoolean("on", false));
        assertEquals("the provider's file holds it", "v", SharedPrefsImpl.getInstance(ctx, "msp_test").getString("name", null));
        // One commit of three keys gives three notices, one per key.
        assertEquals(3, changed.size());
        assertTrue(changed.contains("count"));

        assertTrue(writer.edit().remove("name").commit());
        assertFalse(reader.contains("name"));
        assertTrue(writer.edit().clear().commit());
        assertTrue(reader.getAll().isEmpty());
    }

    @Test
    public void floatsAndStringSetsReadBackAfterARestart() {
        Context ctx = RuntimeEnvironment.getApplication();
        assertTrue(SharedPrefsImpl.getInstance(ctx, "sp_types").edit().putFloat("f", 1.5f).putFloat("g", 2f)
                .putStringSet("s", Set.of("a", "b")).putString("t", "v").commit());
        // A new SharedPrefsImpl rather than getInstance reads the file afresh, so floats and
        // string sets must survive being written and parsed back.
        SharedPreferences restarted = new SharedPrefsImpl(ctx, "sp_types");
        assertEquals(1.5f, restarted.getFloat("f", 0f), 0f);
        assertEquals(2f, restarted.getFloat("g", 0f), 0f);
        assertEquals(Set.of("a", "b"), restarted.getStringSet("s", null));
        assertEquals("v", restarted.getString("t", null));
    }

    @Test
    public void aFileThatCannotBeReadLeavesAnEmptyStore() {
        Context ctx = RuntimeEnvironment.getApplication();
        // A directory where the store's file would be makes reads and writes fail. The store then
        // reads as empty and commit returns false rather than throwing.
        assertTrue(new File(ctx.getCacheDir(), "qhcache/sp_dir").mkdirs());
        SharedPreferences sp = new SharedPrefsImpl(ctx, "sp_dir");
        assertEquals("d", sp.getString("k", "d"));
        assertFalse(sp.edit().putString("k", "v").commit());
    }
}
