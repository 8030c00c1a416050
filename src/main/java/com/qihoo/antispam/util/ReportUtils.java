package com.qihoo.antispam.util;

import android.content.Context;

/**
 * The report parameter the host gives in DetectConfig.reportParam, sent as nq74; "" when unset.
 */
public class ReportUtils {
    public static String getReportParam(Context context, String reportParam) {
        // Only null becomes ""; an empty or blank value is sent as given.
        return reportParam == null ? "" : reportParam;
    }
}
