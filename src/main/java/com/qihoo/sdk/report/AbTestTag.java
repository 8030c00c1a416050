/*
 * Deprecated enum of five AB test labels, A through E.
 */
package com.qihoo.sdk.report;

/**
 * AB测试的标签
 */
@Deprecated
public enum AbTestTag {
    A,B,C,D,E
}
