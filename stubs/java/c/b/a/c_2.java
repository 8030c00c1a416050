// Stand-in for the Kotlin standard library, kept under its obfuscated name (the coroutine made from a block on another context): only what
// app.deviceid.IdStore uses.
package c.b.a;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlin.jvm.functions.Function2;

public class c_2 extends b_2 {
    public final CoroutineContext context;

    public c_2(Continuation completion, CoroutineContext context, Function2 block, Object receiver) {
        super(completion, block, receiver);
        this.context = context;
    }

    @Override
    public CoroutineContext getContext() {
        return context;
    }
}
