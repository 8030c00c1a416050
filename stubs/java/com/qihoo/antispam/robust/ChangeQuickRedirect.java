// Stand-in for the hot-patch runtime (Robust, relocated as com.qihoo.antispam.robust), which no
// registry serves under this package: the redirect a loaded patch sets into a class's
// changeQuickRedirect field. The method key is the method number the call site passes.
package com.qihoo.antispam.robust;

public interface ChangeQuickRedirect {
    boolean isSupport(String methodKey, Object[] args);

    Object accessDispatch(String methodKey, Object[] args);
}
