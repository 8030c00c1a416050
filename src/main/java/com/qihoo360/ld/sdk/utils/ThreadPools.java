package com.qihoo360.ld.sdk.utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class ThreadPools {
    /**
     * One daemon thread that runs the tasks in order and ends after 30 s without work.
     */
    public static ExecutorService newExecutor() {
        // One core and one maximum thread with an unbounded queue. Tasks run one at a time in the
        // order submitted, and none are rejected.
        ThreadPoolExecutor executor = new ThreadPoolExecutor(1, 1, 30L, TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>(), new ThreadFactory() {
                    @Override
                    public Thread newThread(Runnable r) {
                        Thread thread = new Thread(r, "LDSdk");
                        // A daemon thread, so a waiting task does not keep the JVM alive.
                        thread.setDaemon(true);
                        return thread;
                    }
                });
        // The single core thread may end when idle; a new one starts with the next task.
        executor.allowCoreThreadTimeOut(true);
        return executor;
    }
}
