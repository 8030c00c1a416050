// Stand-in for the Kotlin standard library, kept under its obfuscated name (Continuation): only what
// app.deviceid.IdStore uses.
package c.b;

public interface e<T> {
    g d();

    void a(Object result);
}
