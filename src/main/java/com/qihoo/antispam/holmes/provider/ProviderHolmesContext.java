package com.qihoo.antispam.holmes.provider;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Process;

import com.qihoo.antispam.holmes.HolmesContextImpl;
import com.qihoo.antispam.holmes.config.HolmesConfig;
import com.qihoo.antispam.holmes.config.InitParams;
import com.qihoo.antispam.util.HolmesLogger;

import java.io.IOException;

/**
 * The context for apps that init the SDK in several processes: only the main process (the one
 * named like the package, which hosts the app's providers) runs the collector, so the app uploads
 * once and not once per process.
 */
public class ProviderHolmesContext extends HolmesContextImpl {

    @Override
    public synchronized void init(Context context, HolmesConfig config, InitParams initParams) throws IOException {
        // The only entry that matters is the one with this pid. If it is named other than the
        // package, such as "pkg:push", init returns before super.init and nothing is set up. If no
        // entry matches this pid, init goes ahead.
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningAppProcessInfo info : am.getRunningAppProcesses()) {
            if (info.pid == Process.myPid() && !context.getPackageName().equals(info.processName)) {
                HolmesLogger.info(null, "not the main process: %s", info.processName);
                return;
            }
        }
        super.init(context, config, initParams);
    }
}
