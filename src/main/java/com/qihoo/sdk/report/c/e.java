package com.qihoo.sdk.report.c;

/**
 * One wrapped task as the monitor sees it: where it was submitted from and when it was queued,
 * started and found still running.
 */
public final class e {
    /** Stack of the thread that submitted the task. */
    public StackTraceElement[] a;
    /** Time it was queued (ms). */
    public long b;
    /** Time it started (ms), 0 while queued. */
    public long c;
    /** Time the tick found it still running (ms), 0 if it never was. */
    public long d;
    /** Stack of the running task at that tick. */
    public StackTraceElement[] e;
    public Object task;
    public Thread thread;

    public Object d() {
        long end = d > 0 ? d : System.currentTimeMillis();
        return task.getClass().getName() + " waited " + (c - b) + "ms, ran " + (end - c) + "ms";
    }
}
