// Stand-in for an outside helper kept under its obfuscated name (a reflection helper), which the tree does
// not hold: only what app.deviceid.IdStore uses.
package b.c.f;

import java.lang.reflect.Method;

public final class k {
    // Calls the named method with as many arguments as given; null when that fails.
    public static Object a(String className, String methodName, Object target, Object[] args) {
        try {
            for (Method method : Class.forName(className).getDeclaredMethods()) {
                if (method.getName().equals(methodName) && method.getParameterTypes().length == args.length) {
                    method.setAccessible(true);
                    return method.invoke(target, args);
                }
            }
        } catch (Throwable ignored) {
        }
        return null;
    }
}
