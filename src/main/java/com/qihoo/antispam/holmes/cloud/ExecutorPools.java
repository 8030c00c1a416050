/*
 * Factories for thread pools built on java.util.concurrent, plus one lazily created single-thread
 * executor that callers share. newNamedScheduledPool gives its threads readable names through
 * HolmesThreadFactory.
 */
package com.qihoo.antispam.holmes.cloud;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class ExecutorPools {
    public static ExecutorService sharedExecutor = null;
    public static  ExecutorService newSingleThreadExecutor() {
        return Executors.newSingleThreadExecutor();
    }

    /**
     * Synchronized so two callers racing on first use get the same executor.
     */
    public static synchronized ExecutorService getSharedSingleThreadExecutor() {
        if (sharedExecutor == null) {
            sharedExecutor = Executors.newSingleThreadExecutor();
        }
        return sharedExecutor;
    }

    public static ExecutorService newCachedThreadPool() {
        return Executors.newCachedThreadPool();
    }

    /**
     * Core and max size are equal and the queue is unbounded, so the pool never grows past
     * threadCount and extra tasks wait in the queue.
     */
    public static  ExecutorService newThreadPoolExecutor(int threadCount){
        return new ThreadPoolExecutor(threadCount,threadCount,
                0L, TimeUnit.MILLISECONDS,
                new LinkedBlockingQueue<Runnable>());

    }

    public static ExecutorService newFixedThreadPool(int threadCount) {
        return Executors.newFixedThreadPool(threadCount);
    }

    public static ScheduledExecutorService newNamedScheduledPool(int coreThreadCount){
        return new ScheduledThreadPoolExecutor(coreThreadCount, new HolmesThreadFactory());
    }
    public static ScheduledExecutorService newScheduledPool(int coreThreadCount ) {
        return Executors.newScheduledThreadPool(coreThreadCount);
    }

    /**
     * Names threads holmes-pool-N-thread-M. N is counted across all factories and M per factory,
     * so the first factory's threads are holmes-pool-1-thread-1, -2 and so on.
     */
    private static class HolmesThreadFactory implements ThreadFactory {
        public static final AtomicInteger poolNumber = new AtomicInteger(1);
        public final ThreadGroup group;
        public final AtomicInteger threadNumber = new AtomicInteger(1);
        public final String namePrefix;

        public HolmesThreadFactory() {
            // Uses the security manager's thread group when one is installed, otherwise the
            // creating thread's group.
            SecurityManager s = System.getSecurityManager();
            group = (s != null)? s.getThreadGroup() :
                    Thread.currentThread().getThreadGroup();
            namePrefix = "holmes-pool-" +
                    poolNumber.getAndIncrement() +
                    "-thread-";
        }

        @Override
        public Thread newThread(Runnable r) {
            // A stack size of 0 leaves the choice to the runtime.
            Thread t = new Thread(group, r,
                    namePrefix + threadNumber.getAndIncrement(), 0);
            // New threads inherit daemon status and priority from their creator, so both are
            // reset; non-daemon threads keep the process alive while tasks run.
            if (t.isDaemon())
                t.setDaemon(false);
            if (t.getPriority() != Thread.NORM_PRIORITY)
                t.setPriority(Thread.NORM_PRIORITY);
            return t;
        }
    }
}
