// Stand-in for the hot-patch runtime (Robust, relocated as com.qihoo.antispam.robust), which no
// registry serves under this package. The one call form the code uses: with no redirect set the
// result is not supported and the method runs its own body; with a redirect that supports the
// method, the redirect runs it (the receiver appended to the arguments of an instance method).
package com.qihoo.antispam.robust;

public class PatchProxy {
    public static PatchProxyResult proxy(Object[] args, Object current, ChangeQuickRedirect redirect, boolean isStatic,
                                         int methodNumber, Class[] paramTypes, Class returnType) {
        PatchProxyResult result = new PatchProxyResult();
        if (redirect == null) {
            return result;
        }
        Object[] callArgs = args;
        if (!isStatic) {
            callArgs = new Object[args.length + 1];
            System.arraycopy(args, 0, callArgs, 0, args.length);
            callArgs[args.length] = current;
        }
        String key = String.valueOf(methodNumber);
        if (redirect.isSupport(key, callArgs)) {
            result.isSupported = true;
            result.result = redirect.accessDispatch(key, callArgs);
        }
        return result;
    }
}
