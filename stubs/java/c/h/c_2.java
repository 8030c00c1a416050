// Stand-in for the Kotlin standard library, kept under its obfuscated name (the sequence over an iterator, a
// class the library makes inline and Java cannot name): only what app.deviceid.IdStore uses.
package c.h;

import java.util.Iterator;

import kotlin.sequences.Sequence;

public final class c_2<T> implements Sequence<T> {
    public final Iterator<T> iterator;

    public c_2(Iterator<T> iterator) {
        this.iterator = iterator;
    }

    @Override
    public Iterator<T> iterator() {
        return iterator;
    }
}
