package com.qihoo360.ld.sdk.utils;

public final class SdkConstants {
    /**
     * Permission that guards the SDK's broadcasts; DeviceIdProvider.init puts the package name in
     * front of it.
     */
    public static String permission = ".permission.LD_SDK";
}
