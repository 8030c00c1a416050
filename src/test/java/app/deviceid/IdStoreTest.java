package app.deviceid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class IdStoreTest {
    @Test
    public void cacheFileIsEncryptedAndDroppedWhenItCannotBeRead() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        assertTrue(IdStore.putCacheValue(app, "M2", "id-1"));
        assertTrue(IdStore.putCacheValue(app, "LastTime_1", 5L));
        assertEquals("id-1", IdStore.getCacheValue(app, "M2", ""));
        assertEquals("5", IdStore.getCacheValue(app, "LastTime_1", ""));
        File file = new File(IdStore.getFilesSdkDir(app), "dc_cache_file");
        assertFalse(new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1).contains("id-1"));

        Files.write(file.toPath(), "not encrypted".getBytes(StandardCharsets.UTF_8));
        assertEquals("none", IdStore.getCacheValue(app, "M2", "none"));
        assertFalse(file.exists());
    }

    @Test
    public void abTestPrefsPerAppKeyAndShareDataPerProcess() {
        Context app = RuntimeEnvironment.getApplication();
        IdStore.putSharedValue(app, "key1", "count", 5);
        IdStore.putSharedValue(app, "key1", "name", "x");
        assertEquals(5L, IdStore.getSharedLong(app, "key1", "count", 0L));
        assertEquals(5L, app.getSharedPreferences("abtest_base_sp_filenamekey1", 0).getLong("count", 0L));
        assertEquals("other app keys have their own", 0L, IdStore.getSharedLong(app, "key2", "count", 0L));
        IdStore.putSharedValue(app, "key1", "name", null);
        assertEquals("gone", IdStore.getSharedString(app, "key1", "name", "gone"));

        IdStore.putPrefValue("share_data", app, "flag", true);
        assertEquals(true, IdStore.getSharedValue(app, "flag", false));
        assertTrue(app.getSharedPreferences("share_data_" + Application.getProcessName(), 0).getBoolean("flag", false));
    }
}
