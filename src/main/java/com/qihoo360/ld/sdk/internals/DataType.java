package com.qihoo360.ld.sdk.internals;

/**
 * The names are the keys of ValueStore.values.
 */
public enum DataType {
    IMEI,
    ANDROID_ID,
    SERIAL_NO,
    LDID,
    OAID
}
