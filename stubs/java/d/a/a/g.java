// Stand-in for kotlinx-coroutines, kept under its obfuscated name (DispatchedContinuation): only what
// app.deviceid.IdStore uses.
package d.a.a;

import c.b.e;

public class g<T> implements e<T> {
    public final e<T> f;
    public final Object h_3;

    public g(e<T> continuation, Object countOrElement) {
        this.f = continuation;
        this.h_3 = countOrElement;
    }

    @Override
    public c.b.g d() {
        return f.d();
    }

    @Override
    public void a(Object result) {
        f.a(result);
    }
}
