// Stand-in for the Kotlin standard library, kept under its obfuscated name (CoroutineContext): only what
// app.deviceid.IdStore uses.
package c.b;

import c.d.a.p;

public interface g {
    <E extends a> E a(b_2<E> key);

    <R> R a(R initial, p<? super R, ? super a, ? extends R> operation);

    interface a extends g {
        b_2<?> getKey();
    }

    interface b_2<E extends a> {
    }
}
