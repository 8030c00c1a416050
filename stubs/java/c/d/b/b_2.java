// Stand-in for the Kotlin standard library, kept under its obfuscated name (ClassBasedDeclarationContainer): only what
// app.deviceid.IdStore uses.
package c.d.b;

public interface b_2 {
    Class<?> a();
}
