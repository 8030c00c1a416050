// Stand-in for the plugin framework that hosts this app (the plugin directory lock), which is not fetched: only
// what app.deviceid.IdStore uses.
package b.d.c.a;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;

public final class a_2 {
    public final File file;
    public RandomAccessFile raf;
    public FileLock lock;

    public a_2(Context context, String dir, String name) {
        this.file = new File(dir, name);
    }

    public void b() throws IOException {
        raf = new RandomAccessFile(file, "rw");
        lock = raf.getChannel().lock();
    }

    public void c() {
        try {
            if (lock != null) {
                lock.release();
            }
            if (raf != null) {
                raf.close();
            }
        } catch (IOException ignored) {
        }
    }
}
