// Stand-in for the Kotlin standard library, kept under its obfuscated name (Result.exceptionOrNull, whose
// compiled name Java cannot call): only what app.deviceid.IdStore uses.
package c;

import kotlin.Result;

public final class d_2 {
    public static Throwable a(Object result) {
        return result instanceof Result.Failure ? ((Result.Failure) result).exception : null;
    }
}
