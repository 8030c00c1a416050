// Stand-in for the plugin framework that hosts this app (the charset helper), which is not fetched: only
// what app.deviceid.IdStore uses.
package b.d.f.h;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public final class b_2 {
    public static final Charset a = StandardCharsets.UTF_8;

    public static Charset a(Charset charset) {
        return charset == null ? Charset.defaultCharset() : charset;
    }
}
