package com.qihoo.sdk.report.common;

import android.content.Context;

import java.util.Calendar;

/**
 * 上次操作缓存类
 *
 */
public final class TimeCache {
    /**
     * 时间缓存内容
     */
    public enum TimeKey {
        SurvivalSendTime,
        SurvivalSendDate,
        SurvivalSaveDate,
        LastSendDate,
        LastSendTime,
        TodayNumber,
        ControlUpdateTime,
        StartDate,
        TodayExceptionDate,
        TodayNativeExceptionDate
    }

    /**
     * 检查缓存内容时间是否到达记录之后xx秒
     *
     * @param context 上下文
     * @param key     缓存内容
     * @param secs    经过的秒数
     * @return true: 已经xx秒了，false: 还未到xx秒
     */
    public static boolean isIntervalElapsed(Context context, String key, long secs) {

        long last = ReportStorage.getLong(context, key, 0L);
        // Integer division truncates; a saved time of 0 makes any interval count as elapsed.
        long diff = (System.currentTimeMillis() - last) / 1000L;
        CommonUtil.logDebug("TimeCache", "checkInterval:" + key + "," + diff + "-" + secs);
        return (diff >= secs);
    }

    /**
     * 获取保存的日期和与当前日期比较
     *
     * @param ctx 上下文
     * @param key 存储日期的key
     * @return true: 是同一天，false: 不是同一天
     */
    public static boolean isSameDay(Context ctx, String key) {
        long last = ReportStorage.getLong(ctx, key, 0L);
        // The year and the day of year are compared together, as setCurrentDate stores them.
        Calendar calendar = Calendar.getInstance();
        long today = calendar.get(Calendar.YEAR) * 1000L + calendar.get(Calendar.DAY_OF_YEAR);
        CommonUtil.logDebug("TimeCache", "checkDateIsSame:" + key + "," + today + "-" + last);
        return (today == last);
    }

    /**
     * 记录当前日期：年份乘以1000加上一年中的第几天
     *
     * @param ctx 上下文
     * @param key 存储日期的key
     */
    public static void setCurrentDate(Context ctx, String key) {
        Calendar calendar = Calendar.getInstance();
        long today = calendar.get(Calendar.YEAR) * 1000L + calendar.get(Calendar.DAY_OF_YEAR);
        CommonUtil.logDebug("TimeCache", "setCurrentDate:" + key + "," + today);
        // Stores the year with the day number, e.g. 2024005 for 5 January 2024.
        ReportStorage.putLong(ctx, key, today);
    }

    /**
     * 记录当前时间，单位毫秒
     *
     * @param ctx 上下文
     * @param key 存储时间的key
     */
    public static void setCurrentTime(Context ctx, String key) {
        ReportStorage.putLong(ctx, key, System.currentTimeMillis());
    }
}
