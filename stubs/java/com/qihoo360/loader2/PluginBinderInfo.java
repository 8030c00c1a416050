// Stand-in for the plugin framework that hosts this app (the description of a binder handed between processes), which is not fetched: only
// what app.deviceid.IdStore uses.
package com.qihoo360.loader2;

public class PluginBinderInfo {
    public final int a;
    /**
     * The process the binder lives in.
     */
    public int b;

    public PluginBinderInfo(int type) {
        this.a = type;
    }
}
