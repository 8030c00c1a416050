// Stand-in for the Kotlin standard library, kept under its obfuscated name (PlatformImplementations): only what
// app.deviceid.IdStore uses.
package c.c;

public class b_2 {
    public static final b_2 a = new b_2();

    public void a(Throwable cause, Throwable exception) {
        cause.addSuppressed(exception);
    }
}
