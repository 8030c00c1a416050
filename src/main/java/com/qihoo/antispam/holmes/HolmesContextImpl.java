/*
 * Brings up the detection runtime once per process. init builds a DetectConfig from the host's
 * config, loads patches, and can start activity tracking. It then creates the cloud config updater
 * and the uploader. Unless the device is in collection mode, it also registers the screen
 * listener, initialises the stores, starts a periodic task, and registers the listeners with
 * PolicyHolder. Finally it schedules PolicyHolder on a shared single-thread executor. updateConfig
 * later writes into the same DetectConfig instance that init handed to those components.
 */
package com.qihoo.antispam.holmes;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import com.qihoo.antispam.holmes.tracking.EventTracker;
import com.qihoo.antispam.holmes.tracking.EventManager;
import com.qihoo.antispam.holmes.storage.LocalStore;
import com.qihoo.antispam.holmes.cloud.CloudConfigUpdater;
import com.qihoo.antispam.holmes.cloud.ConfigCache;
import com.qihoo.antispam.holmes.cloud.ExecutorPools;
import com.qihoo.antispam.holmes.cloud.NetExpStats;
import com.qihoo.antispam.holmes.cloud.PeriodicTask;
import com.qihoo.antispam.holmes.cloud.PolicyHolder;
import com.qihoo.antispam.holmes.config.DetectConfig;
import com.qihoo.antispam.holmes.config.HolmesConfig;
import com.qihoo.antispam.holmes.config.InitParams;
import com.qihoo.antispam.holmes.config.RuntimeConfig;
import com.qihoo.antispam.holmes.config.SdkConstants;
import com.qihoo.antispam.holmes.events.BinDirectory;
import com.qihoo.antispam.holmes.events.ScreenEventDispatcher;
import com.qihoo.antispam.holmes.events.Uploader;
import com.qihoo.antispam.holmes.interfaces.HolmesContext;
import com.qihoo.antispam.holmes.patch.PatchManager;
import com.qihoo.antispam.util.HolmesLogger;
import com.qihoo.antispam.util.SdkFileStore;

import java.io.IOException;
import java.util.Timer;
import java.util.concurrent.ExecutorService;

public class HolmesContextImpl  implements ScreenEventDispatcher.EventCallback, HolmesContext {
    public Context appContext;
    public Uploader reporter;
    public CloudConfigUpdater configUpdater;
    public boolean inited;
    public  DetectConfig runtimeConfig;
    public final Timer timer = new Timer();
    public final ScreenEventDispatcher screenEvents = new ScreenEventDispatcher();
    public static long startTime = 0l;

    /**
     * The instance subscribes itself in the constructor, so onEvent starts receiving codes as soon
     * as init calls register on the dispatcher.
     */
    public HolmesContextImpl() {
        screenEvents.addListener(this);
    }

    /**
     * Synchronized together with the inited check, so two threads cannot both run setup. An
     * IOException from any collaborator propagates to the caller.
     */
    @Override
    public synchronized void init(Context context, HolmesConfig config, InitParams initParams) throws IOException {
        if(inited){
            HolmesLogger.warn(new Throwable(), "already inited.");
            return;
        }

        // The application context is taken, so the long-lived components built below do not hold
        // an Activity.
        appContext = context.getApplicationContext();
        runtimeConfig = DetectConfig.fromConfig(appContext,config,initParams);
        // PatchManager is initialised here, ahead of the Uploader construction below, which is
        // where this method first touches NativeModuleImpl. That class's static block asks
        // PatchManager for a patched library.
        ExecutorService executor = ExecutorPools.getSharedSingleThreadExecutor();        PatchManager.init(appContext,config.mProductId,runtimeConfig);

        // Replaces the provisional DetectConfig that HolmesSdk.init stored in EventTracker before
        // calling this method.
        EventTracker.runtimeConfig =   runtimeConfig;

         if(!runtimeConfig.disableTracking){
            Application app = (Application)appContext.getApplicationContext();
            HolmesLogger.info(null,"call_trackingActivity:"+app.getPackageName());
            EventTracker.trackActivity(app,0);
        }

        //cloudconfig manager
        configUpdater = new CloudConfigUpdater(runtimeConfig, executor);
        // The bin directory is attached only when the SdkConstants switch equals 1. It shares the
        // same single-thread executor.
        if(1==SdkConstants.useNetExpStats ){
             configUpdater.binDirectory =  new BinDirectory(runtimeConfig,executor);
        }
        // Collection mode is decided by whether the updater reports this device as in its model
        // list. In that mode setup stops right after the uploader is created, and inited stays
        // false.
        runtimeConfig.isCollection =  configUpdater.isInModelList();
       reporter = new Uploader(configUpdater,runtimeConfig,new NativeModuleImpl(runtimeConfig));
        if(runtimeConfig.isCollection){
            HolmesLogger.debug(null,"%s","mIscollection = true");
            return;
        }
       // Everything from here on runs only outside collection mode.
       screenEvents.register(appContext);
        Log.e("holmes","active start");
        ConfigCache.init(appContext);

        SdkFileStore.initDirs(appContext);
        LocalStore.init(appContext);
        NetExpStats.init(appContext);


        PeriodicTask task =  PeriodicTask.getInstance();
        task.start(600000,appContext);
        // The updater listener, uploader callback and event tracker are each switched on and then
        // registered with PolicyHolder. The periodic task is registered without an enable call.
        configUpdater.listener.setEnabled(true);
        PolicyHolder.register(configUpdater.listener);

        reporter.callback.setEnabled(true);
        PolicyHolder.register(reporter.callback);

        PolicyHolder.register(task);
        EventManager.getInstance().init(runtimeConfig);
        EventManager.getInstance().tracker.setEnabled(true);
        PolicyHolder.register(EventManager.getInstance().tracker);

       // Small intervals are raised: a configured 800 or 1000 becomes 5000, while 1001 is kept as
       // is.
       if(runtimeConfig.uploadInterval<=1000l){
           runtimeConfig.uploadInterval = 5000l;
       }
        PolicyHolder.schedule(runtimeConfig.uploadInterval,executor);
        // Set only after every step above has completed without throwing.
        inited = true;
    }

    /**
     * Only a non-null mOfflineMode is applied; all other RuntimeConfig fields are ignored. The
     * value is written to the DetectConfig instance that init passed to the components.
     */
    @Override
    public void updateConfig(RuntimeConfig config) {
        if(null!=config.mOfflineMode){
            this.runtimeConfig.offlineMode = config.mOfflineMode;
        }
    }

    /**
     * Screen event codes arrive here but are not acted on.
     */
    @Override
    public void onEvent(int code) {

    }
}
