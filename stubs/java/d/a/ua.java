// Stand-in for kotlinx-coroutines, kept under its obfuscated name (UndispatchedCoroutine): only what
// app.deviceid.IdStore uses.
package d.a;

import c.b.b.a.d_2;
import c.b.g;

public class ua<T> extends J {
    public g savedContext;
    public Object savedState;

    public ua(d_2 caller) {
        super(caller);
    }

    public void a(g context, Object oldValue) {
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
