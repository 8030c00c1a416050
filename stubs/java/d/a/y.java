// Stand-in for kotlinx-coroutines, kept under its obfuscated name (CoroutineExceptionHandlerKt): only what
// app.deviceid.IdStore uses.
package d.a;

import kotlin.coroutines.CoroutineContext;

public final class y {
    // An exception no handler took goes to the thread's uncaught-exception handler.
    public static void a(CoroutineContext context, Throwable exception) {
        // Ignores context handlers, unlike the library, which tries them first.
        Thread thread = Thread.currentThread();
        thread.getUncaughtExceptionHandler().uncaughtException(thread, exception);
    }
}
