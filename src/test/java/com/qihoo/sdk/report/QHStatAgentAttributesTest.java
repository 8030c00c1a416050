package com.qihoo.sdk.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;

import com.qihoo.sdk.report.QHStatAgent.DataUploadLevel;
import com.qihoo.sdk.report.QHStatAgent.SamplingPlan;
import com.qihoo.sdk.report.common.FileUtil;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Each test starts from a freshly initialised SDK. setUp drains after init so the queued init work
 * has finished before the test acts.
 */
@RunWith(RobolectricTestRunner.class)
public class QHStatAgentAttributesTest {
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

    /**
     * Builds a map from alternating keys and values. An odd count throws
     * ArrayIndexOutOfBoundsException on the last key.
     */
    private static Map<String, String> map(String... kv) {
        Map<String, String> map = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            map.put(kv[i], kv[i + 1]);
        }
        return map;
    }

    @Test
    public void userIdTagsAndChannelReachTheNextReportsHeader() throws Exception {
        QHStatAgent.setUserId(app, "user-7");
        QHStatAgent.setTags(app, "vip");
        QHStatAgent.setExtraTag(app, "blue", QHStatAgent.ExtraTagIndex.i2);
        QHStatAgent.setChannel(app, "store-x");
        // Drained before the event so the user id, tags and channel are applied before the report
        // that carries them is built.
        SdkTestSupport.drain();
        // An L9 event is uploaded at once, so its report and header reach the server within the
        // next drain.
        QHStatAgent.onEvent(app, "next", (String) null, 1, DataUploadLevel.L9, SamplingPlan.A);
        SdkTestSupport.drain();
        JSONObject header = SdkTestSupport.report("next").getJSONObject("header");
        assertEquals("user-7", header.getString("u"));
        assertEquals("vip", header.getString("tag"));
        assertEquals("blue", header.getJSONObject("ext").getString("tag2"));
        assertEquals("store-x", header.getString("ch"));
    }

    @Test
    public void superPropertiesAreKeptMergedRemovedAndGoWithEachEvent() throws Exception {
        File file = new File(FileUtil.getFilesPath(app) + "QH_SDK_superProperties");
        QHStatAgent.setSuperProperties(app, map("a", "1"));
        // The Once variant leaves "a" at 1 and adds only the new keys. Removing "b" then leaves
        // exactly {"a":"1","c":"3"}.
        QHStatAgent.setSuperPropertiesOnce(app, map("a", "2", "b", "2", "c", "3"));
        QHStatAgent.removeSuperProperties(app, "b");
        SdkTestSupport.drain();
        JSONObject kept = new JSONObject(FileUtil.readFile(file.getPath()));
        assertEquals("{\"a\":\"1\",\"c\":\"3\"}", kept.toString());

        QHStatAgent.setSuperProperties(app, map("a", "4"));
        SdkTestSupport.drain();
        assertEquals("4", new JSONObject(FileUtil.readFile(file.getPath())).getString("a"));
        // The event's own "c" wins over the stored super property. "a" is added from the super
        // properties.
        QHStatAgent.onEvent(app, "withProps", map("c", "own"), 1, DataUploadLevel.L9, SamplingPlan.A);
        SdkTestSupport.drain();
        JSONObject seg = SdkTestSupport.event("withProps").getJSONObject("seg");
        assertEquals("own", seg.getString("c"));
        assertEquals("4", seg.getString("a"));
        QHStatAgent.removeAllSuperProperties(app);
        SdkTestSupport.drain();
        // Removing all super properties deletes the file rather than leaving an empty object in
        // it.
        assertFalse(file.exists());
    }
}
