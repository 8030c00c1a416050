/*
 * Freezes the tests the controller reports at construction time and answers variable lookups from
 * them. Typed getters return the caller's default when a key is missing, null or of the wrong
 * type, and they catch and log every error. joinTest passes a test back through the same
 * controller, and getTests returns the captured array itself.
 */
package com.qihoo.sdk.report.abtest;

import abtest.client.ABTestController;

import java.util.Locale;

import org.json.JSONArray;

/**
 * 流量实验在当前用户的分流快照
 */
@SuppressWarnings("all")
public class ABTestSnapshot {
    /**
     * Captured once in the constructor and null when there is no controller.
     */
    public final TestInfo[] testInfoArray;
    public final ABTestController apiDelegate;

    public ABTestSnapshot(ABTestController apiDelegate) {
        this.apiDelegate = apiDelegate;

        if(apiDelegate != null){
            this.testInfoArray = apiDelegate.getCurrentTests();
        }else{
            this.testInfoArray = null;
        }
    }

    /**
     * Tests are searched in array order and the first whose vars contain the key wins, so with A
     * {color: red} and B {color: blue}, "color" gives red. A key that is present but holds null
     * yields null, which the getters turn into the default.
     */
    private Object getVar(String key) {
        Object value = null;
        if (testInfoArray != null && testInfoArray.length > 0) {
            for (TestInfo testInfo : testInfoArray) {
                if (testInfo.vars != null && testInfo.vars.containsKey(key)) {
                    value = testInfo.vars.get(key);
                    break;
                }
            }
        }
        return value;
    }

    /**
     * 使用默认值加载 String 类型的实验配置
     *
     * @param key          String型的键
     * @param defaultValue 默认值
     * @return String 优先级为: 流量实验配置值, defaultValue
     */
    public String getStringVar(String key, String defaultValue) {
        String result = defaultValue;
        try {
            Object tempObj = getVar(key);
            if (tempObj != null) {
                // Any stored type is accepted and turned into text, for example Double 1.5 becomes
                // "1.5".
                result = String.valueOf(tempObj);
            }
        } catch (Throwable e) {
            ABTestLog.error("getStringVar", e);
        }

        ABTestLog.debug(String.format(Locale.getDefault(), "getStringVar,key:%s,defaultValue:%s", key, defaultValue));
        return result;
    }

    /**
     * 使用默认值加载 Boolean 类型的实验配置
     *
     * @param key          String型的键
     * @param defaultValue 默认值
     * @return boolean 优先级为: 流量实验配置值, defaultValue
     */
    public boolean getBooleanVar(String key, boolean defaultValue) {
        boolean result = defaultValue;
        try {
            Object tempObj = getVar(key);
            if (tempObj != null) {
                // Only a stored Boolean is accepted; a String "true" throws ClassCastException,
                // which is caught, and the default is kept.
                result = (Boolean) tempObj;
            }
        } catch (Throwable e) {
            ABTestLog.error("getBooleanVar", e);
        }

        ABTestLog.debug(String.format(Locale.getDefault(), "getBooleanVar,key:%s,defaultValue:%s", key, defaultValue));
        return result;
    }

    /**
     * 使用默认值加载 Double 类型的实验配置
     *
     * @param key          String型的键
     * @param defaultValue 默认值
     * @return double 优先级为: 流量实验配置值, defaultValue
     */
    public double getDoubleVar(String key, double defaultValue) {
        double result = defaultValue;
        try {
            Object tempObj = getVar(key);
            if (tempObj != null) {
                // Only a stored Double is accepted; an Integer or Long such as 3 fails the cast,
                // and the default is returned.
                result = (Double) tempObj;
            }
        } catch (Throwable e) {
            ABTestLog.error("getStringVar", e);
        }

        ABTestLog.debug(String.format(Locale.getDefault(), "getDoubleVar,key:%s,defaultValue:%s", key, defaultValue));
        return result;
    }

    /**
     * 获取正在执行的 A/B 测试实验信息
     *
     * @return TestInfo数组
     */
    public TestInfo[] getTests() {
        String tests = null;

        // The JSON is built only for the debug log; the method returns the captured array, not a
        // copy.
        try {
            if (testInfoArray != null) {
                JSONArray jsonArray = new JSONArray();

                for(TestInfo testInfo: testInfoArray){
                    jsonArray.put(testInfo.toJson());
                }

                tests = jsonArray.toString(2);
            }

            ABTestLog.debug(String.format(Locale.getDefault(), "getTests:%s", tests));
        } catch (Throwable e) {
            ABTestLog.error("getTests debug error.", e);
        }

        return testInfoArray;
    }


    /**
     * 查找绑定了指定事件的 A/B 测试实验
     */
    @Deprecated()
    public TestInfo getTestByEventName(String eventName) {
        TestInfo retTestInfo = null;
        try {
            if (testInfoArray != null && testInfoArray.length > 0) {
                for (TestInfo testInfo : testInfoArray) {
                    if (testInfo.metric == null || testInfo.metric.length <= 0) {
                        continue;
                    }

                    // break only leaves this inner loop, and the outer loop keeps going, so the
                    // last matching test wins: if A and B both list "click", B is returned.
                    for (String name : testInfo.metric) {
                        if (name.equals(eventName)) {
                            retTestInfo = testInfo;
                            break;
                        }
                    }
                }
            }
        } catch (Throwable e) {
            ABTestLog.error("getTestByEventName", e);
        }

        ABTestLog.debug(String.format(Locale.getDefault(), "getTestByEventName:%s,ret:%s", eventName, retTestInfo));
        return retTestInfo;
    }

    /**
     * 加入指定的 A/B 测试实验
     */
    public void joinTest(TestInfo testInfo) {
        if (testInfo == null) {
            ABTestLog.debug("joinTest: testInfo == null");
            return;
        }
        // Joins the test through the controller captured when this snapshot was created; a
        // snapshot without one has nothing to join it through.
        if (apiDelegate != null) {
            apiDelegate.joinTest(testInfo);
        }
        ABTestLog.debug("joinTest: " + testInfo.toString());
    }
}
