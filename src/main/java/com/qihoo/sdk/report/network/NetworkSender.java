/*
 * Turns a report JSON into an HTTP post and delivers it through an ordered list of protocols,
 * keeping state between sends in ReportStorage. initNetworks builds the static networks list once
 * from the configured protocol digits and captures appContext, which sendData, sendNow and
 * sendPending then rely on. sendData completes the header with fillHeader and tries each protocol
 * in list order until one succeeds. It carries the last failure's protocol id, its error text and
 * a failed-counter flag into the next attempt's header. sendNow sends one object under an
 * inter-process lock, while sendPending drains stored packages in a loop and stops on failure,
 * repeated content or repeated delete failures.
 */
package com.qihoo.sdk.report.network;

import android.content.Context;
import android.text.TextUtils;

import com.qihoo.sdk.qhdeviceid.QHDevice;
import com.qihoo.sdk.report.QHConfig;
import com.qihoo.sdk.report.QHStatAgent;
import com.qihoo.sdk.report.common.CommonUtil;
import com.qihoo.sdk.report.common.DefaultHttpProvider;
import com.qihoo.sdk.report.common.GlobalConfig;
import com.qihoo.sdk.report.common.HeaderBuilder;
import com.qihoo.sdk.report.common.InterProcessLock;
import com.qihoo.sdk.report.common.JsonUtil;
import com.qihoo.sdk.report.common.Md5Util;
import com.qihoo.sdk.report.common.OaidHelper;
import com.qihoo.sdk.report.common.ReportStorage;
import com.qihoo.sdk.report.common.SPUtils;
import com.qihoo.sdk.report.common.TimeCache;
import com.qihoo.sdk.report.config.ConfigManager;
import com.qihoo.sdk.report.storage.DataStore;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import org.json.JSONObject;

public final class NetworkSender {
    private final static String TAG = "Network";
    public static boolean useUpdateUrl = true;
    /**
     * sendPending reads and deletes packages with this context, and sendData uses it to load
     * config and to get the post body's app key, so it must be set before either runs.
     */
    public static Context appContext;
    /**
     * Protocols in the order their digits appear in the configured string; sendData tries them
     * front to back, and hasNetwork treats an empty list as not initialised.
     */
    public static List<NetworkProtocol> networks = new ArrayList<>();

    /**
     * Reads the stored successful-send counter for an app key; any failure reads as 1, so the
     * header's tt field still gets a value.
     */
    public static long getSendTimes(final Context context, final String appKey) {
        try {
            return GlobalConfig.getTTimes(context, appKey);
        } catch (final Throwable th) {
            CommonUtil.logErrorWithThrowable(TAG, "", th);
            return 1;
        }
    }

    /**
     * Read, add one and write back the same counter, e.g. stored 4 becomes 5; it is synchronized
     * on the class, the same lock sendData holds, so concurrent calls here cannot both read 4.
     * Returns whether the write succeeded, which sendData records in TT_INCREASE_RESULT.
     */
    public static synchronized boolean increaseSendTimes(final Context context, final String appKey) {
        long times = GlobalConfig.getTTimes(context, appKey) + 1;
        CommonUtil.logDebug(TAG, times + "--------------ttimes加了1");
        return GlobalConfig.setTTimes(context, times, appKey);
    }

    /**
     * Returns true as soon as any protocol reports success; returns false when no protocol is set
     * up, when the filled header has an empty m2, or when every protocol fails. The json object is
     * changed in place and reused across attempts, so fields added for one protocol are still
     * there for the next.
     */
    public static synchronized boolean sendData(final Context context, JSONObject json) {
        if (!NetworkSender.hasNetwork()) {
            CommonUtil.logError(TAG, "网络接口尚未初始化！");
            return false;
        } else {
            try {
                // A config failure is only logged, and sending goes on regardless.
                ConfigManager.loadConfig(appContext);
            } catch (Throwable ex) {
                CommonUtil.logErrorWithThrowable(TAG, "", ex);
            }

            try {
                //获取header
                json = NetworkSender.fillHeader(context, json);
                try {
                    JSONObject header = json.optJSONObject("header");
                    // A payload without a header object skips this check; only a header whose m2
                    // is missing or empty stops the send before any protocol is tried.
                    if(header != null) {
                        String m2 = header.optString("m2");
                        CommonUtil.logDebug(TAG, "send data m2 is " + m2);
                        if(TextUtils.isEmpty(m2)) {
                            CommonUtil.logWarn(TAG, "上报的数据中没有m2 ,数据上报失败", null);
                            return false;
                        }
                    }
                }catch (Throwable throwable) {
                    CommonUtil.logErrorWithThrowable(TAG, "", throwable);
                }
                final Iterator<NetworkProtocol> iterator = networks.iterator();
                boolean sent = false;

                while (iterator.hasNext()) {
                    final NetworkProtocol networkProtocol = iterator.next();
                    if (networkProtocol != null) {
                        CommonUtil.logDebug(TAG, "NetworkId:" + networkProtocol.getNetworkId());
                        try {
                            // Network_PP holds the id of the protocol that failed most recently,
                            // in this call or an earlier one. It is read again on each pass, so if
                            // protocol 1 fails and protocol 2 is tried next, protocol 2's header
                            // carries pp=1 and the stored error text.
                            final long failedNetworkId = ReportStorage.getLong(context, "Network_PP", 0L);
                            if (failedNetworkId > 0L) {
                                JsonUtil.putNestedExt(json, "header", "pp", Long.valueOf(failedNetworkId));
                                String errorMessage = ReportStorage.getString(context, "Network_ER", null);
                                if (errorMessage != null) {
                                    // Colons, quotes, commas and square brackets are swapped for
                                    // their full-width forms, so the error text carries none of
                                    // these ASCII characters.
                                    errorMessage = errorMessage.replace(":", "：").replace("\"", "“").replace(",", "，").replace("[", "【").replace("]", "】");
                                }
                                JsonUtil.putNestedExt(json, "header", "er", errorMessage);
                            }
                            // Set when an earlier counter increment failed to save; it goes into
                            // the header as ttf until an increment succeeds.
                            final String ttIncreaseResult = ReportStorage.getString(context, "TT_INCREASE_RESULT", null);
                            if (!TextUtils.isEmpty(ttIncreaseResult)) {
                                JsonUtil.putNestedExt(json, "header", "ttf", ttIncreaseResult);
                            }
                            final String content = json.toString();
                            //日志打印
                            CommonUtil.logDebug("sendData", content);
                            // The body has the form p=asdk&k=<app key>&content=<compressed,
                            // encoded JSON>; the app key is loaded from appContext, not taken from
                            // the header's k.
                            final String postBody = "p=asdk&k=" + CommonUtil.loadAppKey(NetworkSender.appContext) + "&content=" + CommonUtil.compressAndEncodeToString(content);
                            CommonUtil.logDebug("sendData", postBody);
                            //最终发送postBody给服务端
                            final SendResult result = networkProtocol.send(context, postBody);
                            CommonUtil.logDebug(TAG, result.success + "-----------");
                            if (result.success) {
                                sent = true;
                                try {
                                    // Success bookkeeping: the last-send date, the tt counter,
                                    // clearing both failure records and saving the app version.
                                    // Any exception here is swallowed and true is still returned,
                                    // because the data was already accepted.
                                    TimeCache.setCurrentDate(context, TimeCache.TimeKey.LastSendDate.name());
                                    final String appKey = JsonUtil.getString(json.getJSONObject("header"), "k", "");
                                    CommonUtil.logDebug(TAG, "解析出来的header里的appkey----------" + appKey);
                                    // The counter is keyed by the header's k, which fillHeader may
                                    // have kept from the payload rather than from loadAppKey.
                                    if (!NetworkSender.increaseSendTimes(context, appKey)) {
                                        ReportStorage.putString(context, "TT_INCREASE_RESULT", "1");
                                    } else {
                                        ReportStorage.remove(context, "TT_INCREASE_RESULT");
                                    }
                                    ReportStorage.remove(context, "Network_PP");
                                    ReportStorage.remove(context, "Network_ER");
                                    SPUtils.putValue(context, "LastVersion", GlobalConfig.getAppVersion());
                                    return sent;
                                } catch (Throwable th) {
                                    //不管加1上报是否成功，都返回true
                                    CommonUtil.logDebug(TAG, th.toString());
                                    return sent;
                                }
                            } else {
                                //上报失败，记录协议编号和错误信息
                                ReportStorage.putLong(context, "Network_PP", networkProtocol.getNetworkId());
                                ReportStorage.putString(context, "Network_ER", result.errorMessage);
                            }
                        } catch (final Throwable t2) {
                            //继续尝试下一个协议
                        }
                    }
                }
                // Reached only when every protocol failed, threw or was null, so sent is false
                // here.
                return sent;
            } catch (Throwable throwable) {
                CommonUtil.logErrorWithThrowable(TAG, "", throwable);
                return false;
            }
        }
    }

    /**
     * Must run before sendData, sendNow and sendPending, because those depend on networks and
     * appContext.
     */
    public static synchronized void initNetworks(Context context) {
        // SDK start and the survival ping's task both set the list up on their own threads; it
        // is built once, so a failed report is not posted once per duplicate entry.
        if (hasNetwork()) {
            return;
        }
        // Each character of the protocol setting is one protocol digit, and only the first 10 are
        // read; e.g. "21" adds protocol 2 then 1, and positions past the end add nothing. A null
        // setting becomes the text "null", whose letters yield no protocol.
        String protocols = "" + GlobalConfig.getReportProtocol(context);
        for (int i = 0; i < 10; i++) {
            NetworkProtocol network = NetworkSender.createNetwork(protocols, i);
            if (network != null) {
                networks.add(network);
            }
        }
        StringBuilder sb = new StringBuilder("共有");
        sb.append(networks.size());
        sb.append("个协议");
        CommonUtil.logDebug(TAG, sb.toString());
        appContext = context.getApplicationContext();
    }

    /**
     * Completes the report's header in place and returns the same object; a null context or json
     * comes back unchanged, and a failure leaves the header filled only as far as it got.
     */
    public static JSONObject fillHeader(Context context, JSONObject json) {
        if (context != null) {
            if (json != null) {
                try {
                    // The header's own k wins over the locally loaded app key, so a payload
                    // written for another key keeps that key.
                    String appKey = CommonUtil.loadAppKey(context);
                    boolean hasException = json.has("exception");
                    JSONObject header = null;
                    if (json.has("header")) {
                        header = json.getJSONObject("header");
                    }
                    if (header != null && header.has("k")) {
                        appKey = header.getString("k");
                    }
                    // Without a header, a fresh one is built for the key and marked noH=1; a
                    // payload that has an exception entry instead has its existing header passed
                    // to HeaderBuilder.mergeHeader.
                    if (header == null) {
                        JSONObject newHeader = HeaderBuilder.getOrCreateHeader(context, appKey);
                        JsonUtil.putExt(newHeader, "noH", "1");
                        if (newHeader != null) {
                            json.put("header", newHeader);
                        }
                        header = newHeader;
                    } else if (hasException) {
                        HeaderBuilder.mergeHeader(context, appKey, header);
                    }

                    // Lets fillHeader supply appContext when initNetworks has not run yet, because
                    // the device id and tt lookups below read it.
                    if (appContext == null) {
                        appContext = context.getApplicationContext();
                    }
                    try {
                        String k = header.getString("k");
                        // The fields below are recomputed on every call: tti is a new lowercase
                        // UUID for each sendData call, and cpi is the process name joined to the
                        // thread id with an underscore.
                        String cpi = CommonUtil.getProcessName(android.os.Process.myPid()) + "_" + Thread.currentThread().getId();
                        JsonUtil.putExt(header, "tti", UUID.randomUUID().toString().toLowerCase());
                        String deviceId = QHDevice.getDeviceId(appContext, 24);
                        if (!TextUtils.isEmpty(deviceId)) {
                            JsonUtil.putExt(header, "dm1", deviceId);
                        }
                        String oaid = OaidHelper.getOaid();
                        if (!TextUtils.isEmpty(oaid)) {
                            JsonUtil.putExt(header, "oaid", oaid);
                            JsonUtil.putExt(header, "oaid_md5", Md5Util.md5(oaid));
                        }
                        //更新aaid和m2
                        try {
                            // aaid is filled only while it is absent or still the sixteen-zero
                            // default, and only with an Android id that differs from that default;
                            // an existing non-empty m2 is left unchanged.
                            if (JsonUtil.getExtString(header, "aaid", "0000000000000000").equals("0000000000000000")) {
                                String androidId = CommonUtil.getAndroidId();
                                if (!androidId.equals("0000000000000000")) {
                                    JsonUtil.putExt(header, "aaid", androidId);
                                }
                            }
                            if (TextUtils.isEmpty(JsonUtil.getString(header, "m2", null))) {
                                String uniqueId = CommonUtil.computeUniqueId(context);
                                if (!TextUtils.isEmpty(uniqueId)) {
                                    JsonUtil.putSafe(header, "m2", uniqueId);
                                }
                            }
                        } catch (Exception e) {
                            CommonUtil.logWarn(TAG, "updateAid", e);
                        }
                        // dnp is 1 only when the configured HTTP provider is a
                        // DefaultHttpProvider.
                        JsonUtil.putExt(header, "dnp", Integer.valueOf(QHConfig.httpProvider instanceof DefaultHttpProvider ? 1 : 0));
                        // tt is the stored count for the header's k, read before sendData
                        // increments it after a success.
                        header.put("tt", getSendTimes(appContext, k));
                        JsonUtil.putExt(header, "cpi", cpi);
                    } catch (Throwable th) {
                        // Errors here are reported through QHStatAgent.onError only when feedback
                        // flag 2 is set, otherwise they are only logged; the LIP step below still
                        // runs either way.
                        if (CommonUtil.isFlagSet(GlobalConfig.feedback, 2)) {
                            QHStatAgent.onError(NetworkSender.appContext, CommonUtil.getStackTraceString(th), "dcsdk");
                        }
                        CommonUtil.logErrorWithThrowable(TAG, "", th);
                    }
                    // LIP copies the stored LastIP only when feedback flag 0 is set.
                    if (CommonUtil.isFlagSet(GlobalConfig.feedback, 0)) {
                        JsonUtil.putExt(header, "LIP", ReportStorage.getString(appContext, "LastIP", null));
                    }
                } catch (Throwable th2) {
                    if (CommonUtil.isFlagSet(GlobalConfig.feedback, 2)) {
                        QHStatAgent.onError(NetworkSender.appContext, CommonUtil.getStackTraceString(th2), "dcsdk");
                    }
                }
            }
        }
        return json;
    }

    public static NetworkProtocol createNetwork(String protocols, int i) {
        if (protocols == null) {
            return null;
        }
        // A length equal to i passes this check, but substring then throws; the catch turns that
        // case, like any non-digit character, into null.
        if (protocols.length() < i) {
            return null;
        }
        try {
            int value = Integer.parseInt(protocols.substring(i, i + 1));
            // Only digits 1 and 2 create a protocol, each its own DefaultProtocol with that digit as
            // its type, so "12" adds protocol 1 and then protocol 2 to networks.
            if (value == 1 || value == 2) {
                DefaultProtocol protocol = new DefaultProtocol();
                protocol.type = value;
                return protocol;
            }
        } catch (Throwable th) {
        }
        return null;
    }

    /**
     * sendData and initNetworks use this as their "initialised" test.
     */
    public static boolean hasNetwork() {
        return networks.size() != 0;
    }

    /**
     * Sends one object immediately under the cross-process lock named report, and returns false
     * without sending when tryLock fails. The finally block unlocks and closes on every path,
     * including that early return.
     */
    public static boolean sendNow(Context context, JSONObject json) {
        CommonUtil.logDebug("QHStatAgent", "sendNow 实时上报");
        InterProcessLock lock = InterProcessLock.open(appContext, "report");
        boolean result;
        try {
            if (!lock.tryLock()) {
                return false;
            }
            result = NetworkSender.sendData(context, json);
            return result;
        } catch (final Throwable t) {
            CommonUtil.logErrorWithThrowable(TAG, "", t);
            result = false;
        } finally {
            lock.unlock();
            lock.close();
        }
        return result;
    }

    /**
     * Drains stored packages one at a time until readReportBytes returns an empty array, deleting
     * each one after it is sent. It stops early when a send fails, unless performance level 2 is
     * set; in that case the package is deleted anyway and the loop moves on. It also stops when
     * the same content keeps coming back or when deletion fails three times.
     */
    public static void sendPending() {
        CommonUtil.logDebug(TAG, "get next Package");
        // Neither counter is reset inside the loop, so both count over the whole call.
        int repeatCount = 0;
        int removeFailCount = 0;
        String lastMd5 = null;
        while (true) {
            Context context = appContext;
            if (DataStore.instance == null) {
                // This uses appContext, so initNetworks or fillHeader must have set it first.
                DataStore.init(context);
            }
            byte[] packageBytes = DataStore.instance.readReportBytes(context);
            if (packageBytes.length <= 0) {
                return;
            }
            try {
                String packageJson = CommonUtil.gunzipDecode(packageBytes);
                // A package holding an empty object is deleted without being sent.
                if (packageJson.equals("{}")) {
                    DataStore.removeCurrent(appContext);
                } else {
                    String md5 = Md5Util.md5(packageJson);
                    CommonUtil.logDebug(TAG, "curDataMD5: " + md5);
                    CommonUtil.logDebug(TAG, "lastDataMd5: " + lastMd5);
                    // repeatCount is incremented only when md5 matches the previous package. If
                    // the same content is read four times in a row, the first three reads are sent
                    // (repeatCount goes to 1, then 2), and the fourth raises it to 3 and ends the
                    // call.
                    if (TextUtils.isEmpty(lastMd5) || !md5.equals(lastMd5) || (repeatCount = repeatCount + 1) < 3) {
                        lastMd5 = md5;
                        JSONObject json = new JSONObject(packageJson);
                        CommonUtil.logDebug("QHStatAgent", "FileData: " + json.toString());
                        try {
                            boolean sent = NetworkSender.sendData(appContext, json);
                            // The outcome is reported to QHStatAgent before the loop decides
                            // whether to continue.
                            QHStatAgent.setUploadFailed(!sent);
                            if (!sent && !QHConfig.isPerformanceLevel(2)) {
                                CommonUtil.logDebug(TAG, "上报数据失败,暂停上报");
                                return;
                            } else if (!DataStore.removeCurrent(appContext)) {
                                removeFailCount++;
                                StringBuilder stringBuilder = new StringBuilder("上报成功，删除数据失败，失败次数为：");
                                stringBuilder.append(removeFailCount);
                                CommonUtil.logDebug(TAG, stringBuilder.toString());
                                // After the third deletion failure, DataStore's backup is cleared
                                // and the call ends instead of sending the same data again.
                                if (removeFailCount >= 3) {
                                    CommonUtil.logDebug(TAG, "连续上报失败" + removeFailCount + "次，删除文件");
                                    if (DataStore.instance == null) {
                                        DataStore.init(appContext);
                                    }
                                    DataStore.instance.clearBackup();
                                    return;
                                }
                            }
                        } catch (Throwable throwable) {
                            CommonUtil.logErrorWithThrowable(TAG, "Got exception while trying to submit event data: " + json.toString(), throwable);
                            QHStatAgent.setUploadFailed(true);
                            return;
                        }
                    } else {
                        CommonUtil.logDebug(TAG, "上报日志重复大于等于" + repeatCount + "次,暂停数据上报");
                        return;
                    }
                }
            } catch (Throwable t) {
                // 数据无法解析，丢弃当前数据
                CommonUtil.logDebug("QHStatAgent", CommonUtil.bytesToString(packageBytes));
                // A package that cannot be decoded or parsed is logged and deleted, and is
                // reported when feedback flag 2 is set; the loop then goes on to the next package.
                CommonUtil.logErrorWithThrowable(TAG, "", t);
                DataStore.removeCurrent(appContext);
                if (CommonUtil.isFlagSet(GlobalConfig.feedback, 2)) {
                    QHStatAgent.onError(appContext, CommonUtil.getStackTraceString(t), "dcsdk");
                }
            }
        }
    }

}
