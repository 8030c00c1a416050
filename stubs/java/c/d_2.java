// Stand-in for the Kotlin standard library, kept under its obfuscated name (Result): only what
// app.deviceid.IdStore uses.
package c;

public final class d_2 {
    public static Throwable a(Object result) {
        return result instanceof a_2 ? ((a_2) result).a : null;
    }

    public static final class a_2 {
        public final Throwable a;

        public a_2(Throwable exception) {
            this.a = exception;
        }
    }
}
