// Stand-in for the Kotlin standard library, kept under its obfuscated name (Intrinsics): only what
// app.deviceid.IdStore uses.
package c.d.b;

public final class g {
    public static void b(Object value, String name) {
        if (value == null) {
            throw new NullPointerException("Parameter specified as non-null is null: " + name);
        }
    }

    public static void a(Object value, String expression) {
        if (value == null) {
            throw new NullPointerException(expression + " must not be null");
        }
    }
}
