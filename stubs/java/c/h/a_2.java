// Stand-in for the Kotlin standard library, kept under its obfuscated name (ConstrainedOnceSequence): only what
// app.deviceid.IdStore uses.
package c.h;

import java.util.Iterator;
import java.util.concurrent.atomic.AtomicReference;

public final class a_2<T> implements b_2<T> {
    public final AtomicReference<b_2<T>> sequence;

    public a_2(b_2<T> sequence) {
        this.sequence = new AtomicReference<>(sequence);
    }

    @Override
    public Iterator<T> iterator() {
        b_2<T> once = sequence.getAndSet(null);
        if (once == null) {
            throw new IllegalStateException("This sequence can be consumed only once.");
        }
        return once.iterator();
    }
}
