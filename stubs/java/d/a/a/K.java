// Stand-in for kotlinx-coroutines, kept under its obfuscated name (ThreadContextKt): only what
// app.deviceid.IdStore uses.
package d.a.a;

import kotlin.coroutines.CoroutineContext;

public final class K {
    /**
     * What updating gives when the context has no thread-context elements, as here.
     */
    public static final Object a = new Object();

    public static Object b(CoroutineContext context, Object countOrElement) {
        return a;
    }

    public static void a(CoroutineContext context, Object oldState) {
        // Other states throw; the library restores them.
        if (oldState != a) {
            throw new IllegalStateException("no thread context to restore: " + oldState);
        }
    }
}
