// Stand-in for kotlinx-coroutines, kept under its obfuscated name (ScopeCoroutine): only what
// app.deviceid.IdStore uses.
package d.a;

import kotlin.coroutines.jvm.internal.CoroutineStackFrame;

public class J implements CoroutineStackFrame {
    public final CoroutineStackFrame caller;

    public J(CoroutineStackFrame caller) {
        this.caller = caller;
    }

    @Override
    public CoroutineStackFrame getCallerFrame() {
        return caller;
    }

    @Override
    public StackTraceElement getStackTraceElement() {
        return null;
    }
}
