// Stand-in for the Kotlin standard library, kept under its obfuscated name (the coroutine made from a block on the empty context): only what
// app.deviceid.IdStore uses.
package c.b.a;

import c.d_2;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlin.jvm.functions.Function2;

public class b_2 implements Continuation<Unit> {
    public final Continuation completion;
    public final Function2 block;
    public final Object receiver;

    public b_2(Continuation completion, Function2 block, Object receiver) {
        this.completion = completion;
        this.block = block;
        this.receiver = receiver;
    }

    @Override
    public CoroutineContext getContext() {
        return completion.getContext();
    }

    // Starting it runs the block with its receiver; the block's result resumes the completion.
    @Override
    @SuppressWarnings("unchecked")
    public void resumeWith(Object result) {
        Throwable failed = d_2.a(result);
        // Unlike Kotlin, a suspended block's marker still resumes the completion.
        completion.resumeWith(failed != null ? result : block.invoke(receiver, completion));
    }
}
