// Stand-in for the Kotlin standard library, kept under its obfuscated name (BaseContinuationImpl): only what
// app.deviceid.IdStore uses.
package c.b.b.a;

import c.b.e;
import c.f_2;

public abstract class a_2 implements e<Object>, d_2 {
    public final e<Object> completion;

    public a_2(e<Object> completion) {
        this.completion = completion;
    }

    public e<f_2> a(Object receiver, e<?> completion) {
        throw new UnsupportedOperationException("create(Any?;Continuation) has not been overridden");
    }

    @Override
    public d_2 e() {
        return completion instanceof d_2 ? (d_2) completion : null;
    }
}
