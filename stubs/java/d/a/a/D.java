// Stand-in for kotlinx-coroutines, kept under its obfuscated name (StackTraceRecoveryKt): only what
// app.deviceid.IdStore uses.
package d.a.a;

import c.b.b.a.d_2;

public final class D {
    // Nothing records coroutine frames here, so the exception has no frames to add.
    public static Throwable a(Throwable exception, d_2 frame) {
        return exception;
    }
}
