// Stand-in for kotlinx-coroutines, kept under its obfuscated name (UndispatchedCoroutine): only what
// app.deviceid.IdStore uses.
package d.a;

import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.jvm.internal.CoroutineStackFrame;

public class ua<T> extends J {
    /**
     * Plain shared fields; the library keeps this per thread.
     */
    public CoroutineContext savedContext;
    public Object savedState;

    public ua(CoroutineStackFrame caller) {
        super(caller);
    }

    public void a(CoroutineContext context, Object oldValue) {
        savedContext = context;
        savedState = oldValue;
    }

    // True when nothing was saved, so the caller restores the thread context itself.
    public boolean q() {
        boolean saved = savedContext != null;
        savedContext = null;
        savedState = null;
        return !saved;
    }
}
