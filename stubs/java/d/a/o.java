// Stand-in for kotlinx-coroutines, kept under its obfuscated name (CompletedExceptionally): only what
// app.deviceid.IdStore uses.
package d.a;

public class o {
    public final Throwable b_4;
    public final boolean handled;

    public o(Throwable cause, boolean handled) {
        this.b_4 = cause;
        this.handled = handled;
    }
}
