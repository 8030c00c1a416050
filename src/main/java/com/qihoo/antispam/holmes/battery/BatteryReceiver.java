/*
 * Reads battery state into a shared JSON object, with one entry per requested key: "nq13" is a
 * charging flag, "nq14" is a temperature in whole degrees and "nq16" is the battery technology
 * string. collectBatteryInfo reads the current sticky battery intent at once. onReceive does the
 * same work from a delivered ACTION_BATTERY_CHANGED broadcast and then unregisters itself. Any
 * other action fills all three keys with fallback values. Both paths create batteryInfo if it is
 * null, so callers should read the field after the calls rather than keep the object they passed
 * in.
 */
package com.qihoo.antispam.holmes.battery;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.text.TextUtils;

import com.qihoo.antispam.util.HolmesLogger;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class BatteryReceiver extends BroadcastReceiver {
    /**
     * Requested keys, each cast to String; only "nq13", "nq14" and "nq16" produce output, and
     * other keys are skipped. onReceive calls size() on this list without a null check.
     */
    public List keys;
    /**
     * Output shared by both methods; it may start null and is then created on the first write, and
     * a later write to the same key replaces the earlier value.
     */
    public JSONObject batteryInfo;

    public BatteryReceiver(List keys, JSONObject batteryInfo) {
        this.keys = keys;
        this.batteryInfo = batteryInfo;
    }

    public void collectBatteryInfo(Context context) {
        try {
            IntentFilter ifilter = new IntentFilter();
            ifilter.addAction(Intent.ACTION_BATTERY_CHANGED);
            ifilter.addAction(Intent.ACTION_POWER_CONNECTED);
            // A null receiver registers nothing and only returns the latest sticky intent for
            // these actions, so this path finishes synchronously and needs no unregister call.
            Intent batteryStatus = context.registerReceiver(null, ifilter);
            if (keys.size() > 0) {
                for(Object mobj : keys) {
                    String key = (String) mobj;
                    // Each key's JSONException is caught here, so one failed put does not stop the
                    // remaining keys; any other exception ends the whole loop through the outer
                    // catch.
                    try {
                        switch (key) {
                            case "nq13":
                                // Charging means status CHARGING or FULL; a missing status
                                // defaults to UNKNOWN and gives false, and so does a null sticky
                                // intent.
                                boolean isCharging = false;
                                if (batteryStatus != null) {
                                    try {
                                        int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN);
                                        HolmesLogger.debug(null, "isCharging:" + status);
                                        isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING
                                                || status == BatteryManager.BATTERY_STATUS_FULL;
                                    } catch (Exception ignored) {
                                    }
                                }
                                if (batteryInfo == null) {
                                    batteryInfo = new JSONObject();
                                }
                                batteryInfo.put(key, isCharging);
                                break;

                            case "nq14":
                                // The extra is in tenths of a degree Celsius and integer division
                                // truncates, so 315 becomes 31; a missing extra gives 0, while a
                                // null sticky intent keeps the starting value of 1.
                                int temperature = 1;
                                if (batteryStatus != null) {
                                    try {
                                        temperature = batteryStatus.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0) / 10;
                                    } catch (Exception ignored) {
                                    }
                                }
                                if (batteryInfo == null) {
                                    batteryInfo = new JSONObject();
                                }
                                batteryInfo.put(key, temperature);
                                break;

                            case "nq16":
                                // getStringExtra yields null when the extra is absent; the isEmpty
                                // check below turns null or empty into "", so a string is always
                                // stored.
                                String technology = "";
                                if (batteryStatus != null) {
                                    try {
                                        technology = batteryStatus.getStringExtra(BatteryManager.EXTRA_TECHNOLOGY);
                                    } catch (Exception ignored) {
                                        technology = "";
                                    }
                                } else {
                                    technology = "";
                                }
                                if (batteryInfo == null) {
                                    batteryInfo = new JSONObject();
                                }
                                batteryInfo.put(key, TextUtils.isEmpty(technology) ? "" : technology);
                                break;
                        }
                    } catch (JSONException ignored) {
                    }

                }
            }
        } catch(Exception ex) {

        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        // Same per-key logic as collectBatteryInfo, but it reads from the broadcast intent, and
        // each read and each put has its own catch.
        String action = intent.getAction();
        if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
            if (keys.size() > 0) {
                for(Object mobj : keys) {
                    String key = (String) mobj;
                    switch (key) {
                        case "nq13":
                            boolean isCharging = false;
                            try{
                                int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN);
                                HolmesLogger.debug(null, "isCharging:" + status);
                                isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING
                                        || status == BatteryManager.BATTERY_STATUS_FULL;
                            }catch (Exception ignored){

                            }
                            try {
                                if (batteryInfo == null) {
                                    batteryInfo = new JSONObject();
                                }
                                batteryInfo.put(key, isCharging);
                            } catch (JSONException ignored) {
                            }
                            break;

                        case "nq14":
                            // Same tenths-to-degrees truncation as above; the value 1 remains only
                            // if reading the extra throws.
                            int temperature = 1;
                            try{
                                temperature = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0) / 10;
                            }catch (Exception ignored){
                            }
                            try {
                                if (batteryInfo == null) {
                                    batteryInfo = new JSONObject();
                                }
                                batteryInfo.put(key, temperature);
                            } catch (JSONException ignored) {
                            }
                            break;

                        case "nq16":
                            String technology = "";
                            try{
                                technology = intent.getStringExtra(BatteryManager.EXTRA_TECHNOLOGY);
                            }catch (Exception ignored){

                            }
                            try {
                                if (batteryInfo == null) {
                                    batteryInfo = new JSONObject();
                                }
                                batteryInfo.put(key, TextUtils.isEmpty(technology) ? "" : technology);
                            } catch (JSONException ignored) {
                            }
                            break;
                    }

                }
            }

            // After handling one battery change the receiver removes itself; unregistering a
            // receiver that is not registered with this context throws, which the catch absorbs.
            try {
                context.unregisterReceiver(this);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else {
            // For any other action, all three keys are set to fallbacks no matter what keys holds,
            // and the receiver is not unregistered.
            try {
                if (batteryInfo == null) {
                    batteryInfo = new JSONObject();
                }
                batteryInfo.put("nq13", false);
                batteryInfo.put("nq14", 0);
                batteryInfo.put("nq16", "");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
