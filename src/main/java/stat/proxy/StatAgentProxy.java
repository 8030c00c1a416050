/*
 * Fronts the statistics SDK. Calls made before initSdk are stored as AgentObject records in a
 * queue. initSdk sets up the device-id SDK, creates the StatAgent and then replays the queue in
 * order through dispatch. initSdk and addAgentObject hold the same class lock, so an object is
 * either queued before the drain or dispatched after it. A later non-safe initSdk call or
 * initSdkWithoutSafeMode lifts safe mode.
 */
package stat.proxy;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Parcel;

import app.analytics.StatAgent;
import app.deviceid.IdStore;
import app.util.ContextHolder;
import app.util.Logger;

import com.qihoo.antispam.holmes.HolmesSdk;
import com.qihoo.antispam.holmes.config.HolmesConfig;
import com.qihoo.sdk.report.QHConfig;
import com.qihoo.sdk.report.QHStatAgent;
import com.qihoo.utils.DeviceUtils;
import com.qihoo360.ld.sdk.LDConfig;
import com.qihoo360.ld.sdk.LDSdk;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;

public class StatAgentProxy {
    /**
     * Set to true only inside initSdk, once; it decides whether calls run at once or are queued.
     */
    public static final AtomicBoolean initialized = new AtomicBoolean(false);
    public static StatAgent statAgent;
    /**
     * Unbounded; it grows until initSdk drains it, and its contents are logged on each add once it
     * holds more than 100 entries.
     */
    public static final Queue<AgentObject> pendingObjects = new ConcurrentLinkedQueue<AgentObject>();

    /**
     * One deferred call: type picks the case in dispatch, and only the fields that case reads need
     * values; for example, type 4 reads context, extra1 and extra2.
     */
    public static class AgentObject {
        public Context context;
        public String pageName;
        public String eventName;
        public HashMap<String, String> eventParams;
        public String pushEventName;
        public long pushEventValue;
        public String extra1;
        public String extra2;
        public String text;
        public int eventFlag;
        public Long timestamp;
        public int type;

        public AgentObject(Context context, int type) {
            this.context = context;
            this.type = type;
        }

        public AgentObject(Context context, int type, String extra1, String extra2) {
            this.context = context;
            this.type = type;
            this.extra1 = extra1;
            this.extra2 = extra2;
        }

        /**
         * Fits the event types 5 and 6, which need no context.
         */
        public AgentObject(int type, String eventName, HashMap<String, String> eventParams, int eventFlag) {
            this.type = type;
            this.eventName = eventName;
            this.eventParams = eventParams;
            this.eventFlag = eventFlag;
        }

        public AgentObject(int type, String eventName, int eventFlag) {
            this.type = type;
            this.eventName = eventName;
            this.eventFlag = eventFlag;
        }


    }


    public static synchronized void initSdk(Context context, boolean isSafeMode) {
        // Set on every call, even a repeat one, so DeviceUtils always has the bridge.
        DeviceUtils.ldSdkDataCaller = deviceIdCaller;
        if (!initialized.get()) {
            if (isSafeMode) {
                // Safe mode also turns off the Android id and skips the OAID request and the
                // Holmes setup.
                LDConfig config = new LDConfig().setAppkey("").enableSafeMode();
                // Below Android M, the MSA part of LDSdk is turned off in both modes.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    config.disableMsaSdk();
                }
                config.disableAndroidIdInSafeMode();
                LDSdk.init(context, config);
            } else {
                LDConfig config = new LDConfig().setAppkey("");
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    config.disableMsaSdk();
                }
                LDSdk.init(context, config);
                LDSdk.getOAID(new OaidCallback());
                initHolmes(context);
            }
            // initialized is set only after statAgent exists, because dispatch and the direct
            // paths read it.
            statAgent = new StatAgent(context, isSafeMode);
            initialized.set(true);
            // Replays the calls in the order they were queued; the ConcurrentLinkedQueue iterator
            // supports remove.
            for (Iterator<AgentObject> iterator = pendingObjects.iterator(); iterator.hasNext(); ) {
                AgentObject o = iterator.next();
                dispatch(o);
                iterator.remove();
            }
        } else {
            // A repeat call creates nothing new, but a non-safe call still takes LDSdk out of safe
            // mode.
            if (!isSafeMode) {
                LDSdk.disableSafeMode();
            }
            Logger.warn("QHStatAgentProxy", "LDSdk already Initialized, and can only be Initialized once ");
        }
    }

    /**
     * Requires statAgent to be set. Unknown types, and types 3 and 4 without a context, are
     * dropped.
     */
    public static void dispatch(AgentObject agentObject) {
        if (agentObject == null) {
            return;
        }
        switch (agentObject.type) {
            case 1:
                statAgent.onResume(agentObject.pageName);
                break;
            case 2:
                statAgent.onPause();
                break;
            case 3:
                if (agentObject.context != null) {
                    statAgent.onPageStart(agentObject.extra1);
                }
                break;
            case 4:
                if (agentObject.context != null) {
                    statAgent.onPageEnd(agentObject.extra1, agentObject.extra2);
                }
                break;
            // Types 5 and 6 take the same path.
            case 5:
                QHStatAgent.onEvent(statAgent.context, agentObject.eventName, agentObject.eventParams, agentObject.eventFlag);
                break;
            case 6:
                QHStatAgent.onEvent(statAgent.context, agentObject.eventName, agentObject.eventParams, agentObject.eventFlag);
                break;
            case 7:
                QHStatAgent.setTags(statAgent.context, agentObject.text);
                break;
            case 8:
                QHStatAgent.onPushEvent(statAgent.context, agentObject.pushEventName, agentObject.pushEventValue);
                break;
            case 9:
                QHStatAgent.setUserId(statAgent.context, agentObject.text);
                break;
            case 10:
                QHStatAgent.survivalFeedback(statAgent.context);
                break;
            case 11:
                statAgent.recordStatusEvent(agentObject.eventName, agentObject.eventFlag);
                break;
        }
    }

    /**
     * Once initialized, this calls the SDK directly; before that, the queued type 2 is later
     * replayed through statAgent.onPause.
     */
    public static void onPause(Context context) {
        if (initialized.get()) {
            QHStatAgent.onPause(statAgent.context);
        } else {
            addAgentObject(new AgentObject(context, 2));
        }
    }

    public static void onResume(Context context, String pageName) {
        if (initialized.get()) {
            QHStatAgent.onResume(statAgent.context, pageName);
        } else {
            AgentObject o = new AgentObject(context, 1);
            o.pageName = pageName;
            addAgentObject(o);
        }
    }


    /**
     * Only Activity contexts count, and the page name is the class's fully qualified name.
     */
    public static void onActivityResume(Context context) {
        if (context != null && context instanceof Activity) {
            String activityName = context.getClass().getName();
            onResume(context, activityName);
        }
    }

    /**
     * Rechecks initialized under the lock that initSdk holds, so an object added during the drain
     * waits and is then dispatched directly.
     */
    public static synchronized void addAgentObject(AgentObject agentObject) {
        if (initialized.get()) {
            dispatch(agentObject);
        } else {
            if (Logger.isEnabled() && pendingObjects.size() > 100) {
                Logger.log(false, "addAgentObject.sAgentObjects = " + pendingObjects);
            }
            pendingObjects.add(agentObject);
        }
    }

    /**
     * Lifts safe mode after a safe-mode initSdk and starts the OAID request and Holmes setup that
     * safe mode skipped; it reads ContextHolder.appContext.
     */
    public static void initSdkWithoutSafeMode(Context context) {
        LDSdk.disableSafeMode();
        LDSdk.getOAID(new OaidCallback());
        QHConfig.setSafeModel(ContextHolder.appContext, false);
        initHolmes(context);
    }

    public static String getM2Id() {
        return QHStatAgent.getM2(ContextHolder.appContext);
    }

    public static void initHolmes(Context context) {
        // Runs only when IdStore.debugEnabled is set, and any Throwable from setup is swallowed.
        if (IdStore.debugEnabled) {
            try {
                final HolmesConfig config = new HolmesConfig();
                config.mAppkey = "";
                config.mChannel = DeviceUtils.getChannel(context, false);
                String versionCode = "";
                final PackageManager pm = context.getPackageManager();
                try {
                    // versionCode stays empty if the package lookup fails; a code of 42 becomes
                    // "42".
                    PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
                    versionCode = pi.versionCode + "";
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
                config.mAppVersionCode = versionCode;
                HolmesSdk.init(context, config);
            } catch (Throwable throwable) {
            }
        }

    }

    /**
     * 通过 LDSdk 的接口向外部提供设备信息
     */
    public static final DeviceUtils.LDSdkDataCaller deviceIdCaller = new DeviceUtils.LDSdkDataCaller() {
        @Override
        public String getAndroidId() {
            // Each getter returns an empty string when LDSdk throws, instead of passing the
            // exception on.
            String result = "";
            try {
                result = LDSdk.getAndroidId();
            } catch (Exception e) {

            }
            return result;
        }

        @Override
        public String getDeviceId() {
            String result = "";
            try {
                result = LDSdk.getDeviceId();
            } catch (Exception e) {

            }
            return result;
        }

        @Override
        public String getSerial() {
            String result = "";
            try {
                result = LDSdk.getSerial();
            } catch (Exception e) {

            }
            return result;
        }


        // The Parcel methods write no state, and the getters read LDSdk again on every call.
        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {

        }
    };
}
