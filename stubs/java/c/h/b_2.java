// Stand-in for the Kotlin standard library, kept under its obfuscated name (Sequence): only what
// app.deviceid.IdStore uses.
package c.h;

import java.util.Iterator;

public interface b_2<T> {
    Iterator<T> iterator();
}
