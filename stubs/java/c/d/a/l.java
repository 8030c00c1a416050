// Stand-in for the Kotlin standard library, kept under its obfuscated name (Function1): only what
// app.deviceid.IdStore uses.
package c.d.a;

public interface l<P1, R> {
    R a(P1 p1);
}
