// Stand-in for the Kotlin standard library, kept under its obfuscated name (Function2): only what
// app.deviceid.IdStore uses.
package c.d.a;

public interface p<P1, P2, R> {
    R a(P1 p1, P2 p2);
}
