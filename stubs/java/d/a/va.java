// Stand-in for kotlinx-coroutines, kept under its obfuscated name (UndispatchedMarker): only what
// app.deviceid.IdStore uses.
package d.a;

import c.b.g;

public final class va implements g.b_2<g.a> {
    public static final va a = new va();
}
