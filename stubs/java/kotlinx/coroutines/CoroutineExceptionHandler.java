// Stand-in for kotlinx-coroutines, kept under its obfuscated name (CoroutineExceptionHandler, with obfuscated members): only what
// app.deviceid.IdStore uses.
package kotlinx.coroutines;

import c.b.g;

public interface CoroutineExceptionHandler extends g.a {
    g.b_2<CoroutineExceptionHandler> c = new g.b_2<CoroutineExceptionHandler>() {
    };

    void a(g context, Throwable exception);
}
