/*
 * Makes named threads that read this factory's priority field only when they start, so a change to
 * it affects threads not yet running.
 */
package app.threadpool;

import internal.util.text.builder.PathUtil;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 *支持线程管理优先级线程的工厂
 */
public class PriorityThreadFactory implements ThreadFactory {
    final public String name;
    public int priority;
    /**
     * Counts from 0 for each factory, and getAndIncrement gives concurrent newThread calls
     * distinct numbers.
     */
    public final AtomicInteger threadCount = new AtomicInteger();

    public PriorityThreadFactory(String name, int priority) {
        this.name = name;
        this.priority = priority;
    }

    public static int getPriority(PriorityThreadFactory threadFactory) {
        return threadFactory.priority;
    }
    @Override
    public  Thread newThread(Runnable r) {
        // The name joins the fixed prefix, the factory name, a dash and the counter value.
        return new PriorityThread(this, r,
                 PathUtil.newBuilder("PriorityThreadFactory-").append(name).append('-').append(threadCount.getAndIncrement()).toString());
    }
}
