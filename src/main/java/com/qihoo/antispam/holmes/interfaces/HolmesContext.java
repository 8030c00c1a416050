package com.qihoo.antispam.holmes.interfaces;

import android.content.Context;

import com.qihoo.antispam.holmes.config.HolmesConfig;
import com.qihoo.antispam.holmes.config.InitParams;
import com.qihoo.antispam.holmes.config.RuntimeConfig;

import java.io.IOException;

/**
 * One running SDK instance, as HolmesSdk drives it.
 */
public interface HolmesContext {
    /**
     * IOException from setup reaches the caller.
     */
    void init(Context context, HolmesConfig config, InitParams initParams) throws IOException;

    /**
     * Runtime settings, passed apart from the HolmesConfig given to init.
     */
    void updateConfig(RuntimeConfig config);
}
