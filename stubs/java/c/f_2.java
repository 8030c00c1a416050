// Stand-in for the Kotlin standard library, kept under its obfuscated name (Unit): only what
// app.deviceid.IdStore uses.
package c;

public final class f_2 {
    public static final f_2 a = new f_2();

    private f_2() {
    }
}
