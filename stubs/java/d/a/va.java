// Stand-in for kotlinx-coroutines, kept under its obfuscated name (UndispatchedMarker): only what
// app.deviceid.IdStore uses.
package d.a;

import kotlin.coroutines.CoroutineContext;

public final class va implements CoroutineContext.Key<CoroutineContext.Element> {
    public static final va a = new va();
}
