package com.qihoo.antispam.holmes.config;

/**
 * Settings the host may change after init; a null value leaves the current one unchanged.
 */
public class RuntimeConfig {
    /**
     * Boxed so that null can mean unchanged, which a primitive false could not.
     */
    public Boolean mOfflineMode;
}
