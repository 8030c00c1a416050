// Stand-in for the Kotlin standard library, kept under its obfuscated name (ContinuationInterceptor): only what
// app.deviceid.IdStore uses.
package c.b;

public interface f extends g.a {
    g.b_2<f> c_4 = new g.b_2<f>() {
    };

    <T> e<T> b(e<T> continuation);
}
