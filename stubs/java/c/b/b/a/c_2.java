// Stand-in for the Kotlin standard library, kept under its obfuscated name (ContinuationImpl, whose cache of the
// intercepted continuation is private in the library): only what app.deviceid.IdStore uses.
package c.b.b.a;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.BaseContinuationImpl;

public abstract class c_2 extends BaseContinuationImpl {
    public Continuation<Object> c_4;

    public c_2(Continuation<Object> completion) {
        super(completion);
    }
}
