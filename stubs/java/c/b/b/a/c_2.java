// Stand-in for the Kotlin standard library, kept under its obfuscated name (ContinuationImpl): only what
// app.deviceid.IdStore uses.
package c.b.b.a;

import c.b.e;

public abstract class c_2 extends a_2 {
    public e<Object> c_4;

    public c_2(e<Object> completion) {
        super(completion);
    }
}
