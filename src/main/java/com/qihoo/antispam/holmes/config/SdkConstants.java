package com.qihoo.antispam.holmes.config;

/**
 * SDK version, defaults and server addresses. The addresses are settings, empty until a run or a
 * test points them at a server; the cloud config updates the intervals and the log URL.
 */
public class SdkConstants {
    // the version the bundled native library carries in its name
    public static String sdkVersion = "1.3.7.0";
    public static String defaultChannel = "0";
    public static String defaultProductId = "default";
    public static boolean useProvider = false;
    public static int useNetExpStats = 0;

    // milliseconds between config fetches and between uploads until the cloud config sets them
    public static int updateInterval = 3600000;
    /**
     * 3600000 ms is 60 × 60 × 1000, one hour, the same default as updateInterval.
     */
    public static int uploadInterval = 3600000;

    public static String configUrl = "";
    public static String uploadUrl = "";
    public static String alternateUploadUrl = "";
    public static String secondaryUploadUrl = "";
    public static String errorReportUrl = "";
    public static String logUrl = "";
}
