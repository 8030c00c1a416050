// Stand-in for the Kotlin standard library, kept under its obfuscated name (CollectionsKt.optimizeReadOnlyList): only what
// app.deviceid.IdStore uses.
package c.a;

import java.util.Collections;
import java.util.List;

public final class a_2 {
    public static <T> List<T> a(List<T> list) {
        switch (list.size()) {
            case 0:
                return Collections.emptyList();
            case 1:
                return Collections.singletonList(list.get(0));
            default:
                return list;
        }
    }
}
