// Stand-in for kotlinx-coroutines, kept under its obfuscated name (DisposableHandle): only what
// app.deviceid.IdStore uses.
package d.a;

public interface M {
}
