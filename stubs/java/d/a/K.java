// Stand-in for kotlinx-coroutines, kept under its obfuscated name (DispatchedTask): only what
// app.deviceid.IdStore uses.
package d.a;

public abstract class K<T> {
    public abstract Object b();

    public Throwable b(Object state) {
        return state instanceof o ? ((o) state).b_4 : null;
    }

    @SuppressWarnings("unchecked")
    public T c(Object state) {
        return (T) state;
    }
}
