package com.qihoo.antispam.holmes.adsdk;

import android.content.Context;

import org.json.JSONArray;

/**
 * The ad-SDK records kept for the next report (nq115); the report reads them and then resets.
 * Nothing in the tree adds a record yet, so the report carries an empty list.
 */
public class AdSdkInfo {
    private static JSONArray records = new JSONArray();

    public static synchronized JSONArray getInfo(Context context) {
        // Returns the live array; reset swaps in a new one, so a reference taken earlier keeps the
        // old records.
        return records;
    }

    public static synchronized void reset() {
        records = new JSONArray();
    }
}
