// Stand-in for the hot-patch runtime (Robust, relocated as com.qihoo.antispam.robust): the result
// of PatchProxy.proxy; isSupported tells whether a patch ran the method, result is its boxed value.
package com.qihoo.antispam.robust;

public class PatchProxyResult {
    public boolean isSupported;
    public Object result;
}
