// Stand-in for the Kotlin standard library, kept under its obfuscated name (CoroutineStackFrame): only what
// app.deviceid.IdStore uses.
package c.b.b.a;

public interface d_2 {
    d_2 e();
}
