// Stand-in for kotlinx-coroutines, kept under its obfuscated name (ThreadContextKt): only what
// app.deviceid.IdStore uses.
package d.a.a;

import c.b.g;

public final class K {
    /**
     * What updating gives when the context has no thread-context elements, as here.
     */
    public static final Object a = new Object();

    public static Object b(g context, Object countOrElement) {
        return a;
    }

    public static void a(g context, Object oldState) {
        if (oldState != a) {
            throw new IllegalStateException("no thread context to restore: " + oldState);
        }
    }
}
