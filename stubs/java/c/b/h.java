// Stand-in for the Kotlin standard library, kept under its obfuscated name (the fold that adds a context, which
// is package-private in the library): only what app.deviceid.IdStore uses.
package c.b;

import kotlin.coroutines.CombinedContext;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.jvm.functions.Function2;

public final class h {
    /**
     * Adds an element to a context: the element alone onto the empty context, else both.
     */
    public static final Function2<CoroutineContext, CoroutineContext.Element, CoroutineContext> b =
            new Function2<CoroutineContext, CoroutineContext.Element, CoroutineContext>() {
        @Override
        public CoroutineContext invoke(CoroutineContext acc, CoroutineContext.Element element) {
            // Unlike Kotlin, an older element with this key stays.
            return acc == EmptyCoroutineContext.INSTANCE ? element : new CombinedContext(acc, element);
        }
    };
}
