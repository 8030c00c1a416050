// Stand-in for kotlinx-coroutines, kept under its obfuscated name (CompletedWithCancellation): only what
// app.deviceid.IdStore uses.
package d.a;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class p {
    public final Object a;
    public final Function1<? super Throwable, Unit> b;

    public p(Object result, Function1<? super Throwable, Unit> onCancellation) {
        this.a = result;
        this.b = onCancellation;
    }
}
