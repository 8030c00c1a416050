// Stand-in for kotlinx-coroutines, kept under its obfuscated name (DispatchedContinuation): only what
// app.deviceid.IdStore uses.
package d.a.a;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;

public class g<T> implements Continuation<T> {
    public final Continuation<T> f;
    public final Object h_3;

    public g(Continuation<T> continuation, Object countOrElement) {
        this.f = continuation;
        this.h_3 = countOrElement;
    }

    @Override
    public CoroutineContext getContext() {
        return f.getContext();
    }

    @Override
    public void resumeWith(Object result) {
        f.resumeWith(result);
    }
}
