package com.qihoo.antispam.holmes.config;

/**
 * SDK-side values handed to the context's init beside the host's HolmesConfig.
 */
public class InitParams {
    public String sdkVersion;
    /**
     * Used only when the host's channel is null or empty.
     */
    public String channel;
}
