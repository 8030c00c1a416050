// Stand-in for the plugin framework that hosts this app (the string writer), which is not fetched: only
// what app.deviceid.IdStore uses.
package b.d.f.h;

import java.io.Writer;

public final class c_2 extends Writer {
    public final StringBuilder a = new StringBuilder();

    @Override
    public void write(char[] buffer, int offset, int length) {
        a.append(buffer, offset, length);
    }

    @Override
    public void flush() {
    }

    @Override
    public void close() {
    }
}
