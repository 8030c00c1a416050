// Stand-in for the Kotlin standard library, kept under its obfuscated name (the coroutine made from a block on the empty context): only what
// app.deviceid.IdStore uses.
package c.b.a;

import c.b.e;
import c.b.g;
import c.d.a.p;
import c.d_2;
import c.f_2;

public class b_2 implements e<f_2> {
    public final e completion;
    public final p block;
    public final Object receiver;

    public b_2(e completion, p block, Object receiver) {
        this.completion = completion;
        this.block = block;
        this.receiver = receiver;
    }

    @Override
    public g d() {
        return completion.d();
    }

    // Starting it runs the block with its receiver; the block's result resumes the completion.
    @Override
    @SuppressWarnings("unchecked")
    public void a(Object result) {
        Throwable failed = d_2.a(result);
        completion.a(failed != null ? result : block.a(receiver, completion));
    }
}
