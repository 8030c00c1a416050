package com.qihoo360.ld.sdk.internals;

import app.tasks.ValueUpdateTask;

import com.qihoo360.ld.sdk.util.LDLog;
import com.qihoo360.ld.sdk.utils.ThreadPools;

import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;

/**
 * The last value read for each id, keyed by DataType name.
 */
public final class ValueStore {
    /**
     * Shared by every Updater and by DeviceIdCache.fetchDirect. It holds no null keys or values.
     */
    public static final Map<String, Object> values = new ConcurrentHashMap<>();

    public interface Callback {
        void onValue(Object value);
    }

    /**
     * Reads values on its own thread, so a slow system call holds up no caller.
     */
    public static final class Updater {
        public final ExecutorService executor = ThreadPools.newExecutor();

        // The read is kept when it gives a value; the callback then gets the value held for the key.
        public void update(final String key, final Callable<String> reader, Callback callback) {
            // A failed or null read leaves the value already held for the key unchanged.
            executor.submit(new Runnable() {
                @Override
                public void run() {
                    try {
                        String value = reader.call();
                        if (value != null) {
                            values.put(key, value);
                        }
                    } catch (Throwable e) {
                        LDLog.error("read " + key, e);
                    }
                }
            });
            // Queued after the read on the same single-thread executor, so it runs only once the
            // read has finished.
            executor.submit(new ValueUpdateTask(this, callback, key));
        }
    }
}
