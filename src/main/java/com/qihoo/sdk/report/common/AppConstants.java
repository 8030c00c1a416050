/*
 * Holds shared static strings: three encoded values and a permission suffix for broadcasts.
 */
package com.qihoo.sdk.report.common;

public final class AppConstants {
    public static String encodedPrimary = "aHR0cA==";
    public static String messagePermission = ".permission.QDAS_MESSAGE";
    public static String encodedTestValue = "dGVzdA==";
    public static String encodedDomain = "d3d3LjM2MC5jbg==";
}
