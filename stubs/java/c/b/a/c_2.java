// Stand-in for the Kotlin standard library, kept under its obfuscated name (the coroutine made from a block on another context): only what
// app.deviceid.IdStore uses.
package c.b.a;

import c.b.e;
import c.b.g;
import c.d.a.p;

public class c_2 extends b_2 {
    public final g context;

    public c_2(e completion, g context, p block, Object receiver) {
        super(completion, block, receiver);
        this.context = context;
    }

    @Override
    public g d() {
        return context;
    }
}
