// Stand-in for kotlinx-coroutines, kept under its obfuscated name (DebugKt): only what
// app.deviceid.IdStore uses.
package d.a;

public final class E {
    /**
     * Whether stack traces of resumed exceptions are recovered; off, as in a release build.
     */
    public static boolean c;
}
