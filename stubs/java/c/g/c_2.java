// Stand-in for the Kotlin standard library, kept under its obfuscated name (KClass): only what
// app.deviceid.IdStore uses.
package c.g;

public interface c_2<T> {
}
