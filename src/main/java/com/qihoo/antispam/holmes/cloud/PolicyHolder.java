package com.qihoo.antispam.holmes.cloud;

import com.qihoo.antispam.util.HolmesLogger;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * The SDK's scheduler. On each tick it runs, in the order they were registered, every enabled
 * callback whose shouldExecute holds, and hands execute's result to onResult. The config fetch is
 * registered before the upload, so one tick can fetch the config and then upload with it.
 */
public class PolicyHolder {

    public static abstract class ResultCallback {
        public volatile boolean enabled;

        public void setEnabled(boolean enabled) {
            this.enabled = enabled;
        }

        public abstract boolean shouldExecute();

        public abstract int execute();

        public abstract boolean onResult(Object result);
    }

    /**
     * Copy-on-write so that register may run during a tick; a callback added mid-tick first runs
     * on the next tick.
     */
    public static final List<ResultCallback> callbacks = new CopyOnWriteArrayList<>();
    public static ScheduledExecutorService timer;

    public static void register(ResultCallback callback) {
        // Duplicates are found by equals, so registering a callback twice still runs it once per
        // tick.
        if (!callbacks.contains(callback)) {
            callbacks.add(callback);
        }
    }

    /**
     * Starts the ticks, the first one at once. Each tick runs on the executor, and the next one
     * is counted from its end, so ticks never pile up behind a slow upload.
     */
    public static synchronized void schedule(long intervalMs, final ExecutorService executor) {
        // A second call keeps the first interval and executor.
        if (timer != null) {
            return;
        }
        timer = ExecutorPools.newNamedScheduledPool(1);
        timer.scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                try {
                    // Waiting on get makes the delay count from the end of runOnce; without the
                    // wait, ticks would queue up on the executor.
                    executor.submit(new Runnable() {
                        @Override
                        public void run() {
                            runOnce();
                        }
                    }).get();
                } catch (Throwable e) {
                    // Catching here keeps the schedule alive, because an exception escaping run
                    // would cancel every later tick.
                    HolmesLogger.error(e, "policy tick");
                }
            }
        }, 0, intervalMs, TimeUnit.MILLISECONDS);
    }

    public static void runOnce() {
        for (ResultCallback callback : callbacks) {
            try {
                // A callback that throws is logged and skipped, and the rest of the tick still
                // runs.
                if (callback.enabled && callback.shouldExecute()) {
                    callback.onResult(callback.execute());
                }
            } catch (Throwable e) {
                HolmesLogger.error(e, "policy callback");
            }
        }
    }
}
