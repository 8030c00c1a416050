// Stand-in for kotlinx-coroutines, kept under its obfuscated name (StackTraceRecoveryKt): only what
// app.deviceid.IdStore uses.
package d.a.a;

import kotlin.coroutines.jvm.internal.CoroutineStackFrame;

public final class D {
    // Nothing records coroutine frames here, so the exception has no frames to add.
    public static Throwable a(Throwable exception, CoroutineStackFrame frame) {
        return exception;
    }
}
