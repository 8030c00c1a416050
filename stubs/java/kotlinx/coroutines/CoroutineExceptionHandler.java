// Stand-in for kotlinx-coroutines, kept under its obfuscated name (CoroutineExceptionHandler, with obfuscated members): only what
// app.deviceid.IdStore uses.
package kotlinx.coroutines;

import kotlin.coroutines.CoroutineContext;

public interface CoroutineExceptionHandler extends CoroutineContext.Element {
    CoroutineContext.Key<CoroutineExceptionHandler> c = new CoroutineContext.Key<CoroutineExceptionHandler>() {
    };

    void a(CoroutineContext context, Throwable exception);
}
