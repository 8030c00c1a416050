package com.qihoo.antispam.util;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The "chs" field of the upload body: the local time of the request, in the form the config
 * request sends it (CloudConfigUpdater.getFormattedTime).
 */
public class ChsProvider {
    public static String getChs() {
        // A new formatter on each call, since SimpleDateFormat instances are not thread-safe. It
        // uses the default time zone, and the text names no zone.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }
}
