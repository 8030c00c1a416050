// Stand-in for the Kotlin standard library, kept under its obfuscated name (EmptyCoroutineContext): only what
// app.deviceid.IdStore uses.
package c.b;

import c.d.a.p;

public final class i implements g {
    public static final i a = new i();

    @Override
    public <E extends g.a> E a(g.b_2<E> key) {
        return null;
    }

    @Override
    public <R> R a(R initial, p<? super R, ? super g.a, ? extends R> operation) {
        return initial;
    }
}
