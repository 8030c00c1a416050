package app.common;

/**
 * Operating-system checks.
 */
public class OsUtils {

    /** True on HarmonyOS, whose Huawei build class reports the OS brand "harmony". */
    public static boolean isHarmonyOs() {
        // Reflection keeps this working where the class is absent. Any lookup or call failure
        // gives false.
        try {
            Class<?> buildEx = Class.forName("com.huawei.system.BuildEx");
            return "harmony".equals(buildEx.getMethod("getOsBrand").invoke(buildEx));
        } catch (Throwable e) {
            return false;
        }
    }
}
