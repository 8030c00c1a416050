package com.qihoo.sdk.report.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.qihoo.sdk.report.QHStatAgent;
import com.qihoo.sdk.report.SdkTestSupport;
import com.qihoo.sdk.report.common.CommonUtil;
import com.qihoo.sdk.report.common.GlobalConfig;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.UUID;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ReportFileStoreTest {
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

    private static List<String> backupLines() throws Exception {
        File backup = new File(ReportFileStore.backupFilePath);
        return backup.exists() ? Files.readAllLines(backup.toPath()) : List.of();
    }

    @Test
    public void reportsRotateAtThePackageSizeAndAnOversizedBackupIsDropped() throws Exception {
        // A 600-byte package limit spreads the 40 events over several backup lines.
        GlobalConfig.packageMaxSize = 600;
        for (int i = 0; i < 40; i++) {
            QHStatAgent.onEvent(app, "event" + i);
        }
        SdkTestSupport.drain();
        DataStore.instance.flush();
        List<String> lines = backupLines();
        assertTrue(lines.size() > 1);
        String all = String.join("\n", SdkTestSupport.stored());
        for (int i = 0; i < 40; i++) {
            // The first and last index being equal means each event is stored once, with none
            // duplicated across lines.
            assertEquals(all.indexOf("\"event" + i + "\""), all.lastIndexOf("\"event" + i + "\""));
            assertTrue(all.contains("\"event" + i + "\""));
        }

        // the sender reads the first line and drops it once sent
        assertEquals(CommonUtil.gunzipDecode(lines.get(0).getBytes()),
                CommonUtil.gunzipDecode(DataStore.instance.readReportBytes(app)));
        // Removing the current package drops only the first line and keeps the rest in order.
        assertTrue(DataStore.removeCurrent(app));
        assertEquals(lines.subList(1, lines.size()), backupLines());

        // A 1000-byte backup limit is below what is stored now, so the next flush drops the
        // backup, and event39 goes with it.
        GlobalConfig.maxBackupSize = 1000;
        QHStatAgent.onEvent(app, "overflow");
        SdkTestSupport.drain();
        DataStore.instance.flush();
        assertFalse(String.join("\n", SdkTestSupport.stored()).contains("event39"));
    }

    @Test
    public void linesMergedAfterAFullBackupLineAreWrittenOnce() throws Exception {
        // 50 random UUIDs make an 1800-character id that stays past the 500-byte package limit
        // even after compression, so the back file's line is already full.
        StringBuilder ids = new StringBuilder();
        for (int i = 0; i < 50; i++) {
            ids.append(UUID.randomUUID());
        }
        File back = new File(app.getCacheDir(), "merge_back");
        File src = new File(app.getCacheDir(), "merge_src");
        // The back file has no trailing newline, so the merge must start a new line of its own.
        Files.write(back.toPath(), CommonUtil.compressAndEncode("{\"e\":[{\"id\":\"" + ids + "\"}]}"));
        Files.write(src.toPath(), (CommonUtil.compressAndEncodeToString("{\"e\":[{\"id\":\"one\"}]}") + "\n"
                + CommonUtil.compressAndEncodeToString("{\"e\":[{\"id\":\"two\"}]}")).getBytes());
        GlobalConfig.packageMaxSize = 500;

        ReportFileStore.mergeFile(src.getPath(), back.getPath());
        List<String> lines = Files.readAllLines(back.toPath());
        // The full line is left as it was. "one" and "two" are merged into a single second line,
        // each written once.
        assertEquals(2, lines.size());
        assertEquals("{\"e\":[{\"id\":\"one\"},{\"id\":\"two\"}]}", CommonUtil.gunzipDecode(lines.get(1).getBytes()));
    }
}
