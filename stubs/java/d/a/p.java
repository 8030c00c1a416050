// Stand-in for kotlinx-coroutines, kept under its obfuscated name (CompletedWithCancellation): only what
// app.deviceid.IdStore uses.
package d.a;

import c.d.a.l;
import c.f_2;

public final class p {
    public final Object a;
    public final l<? super Throwable, f_2> b;

    public p(Object result, l<? super Throwable, f_2> onCancellation) {
        this.a = result;
        this.b = onCancellation;
    }
}
