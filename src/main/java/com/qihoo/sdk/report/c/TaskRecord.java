package com.qihoo.sdk.report.c;

/**
 * One wrapped task as the monitor sees it: where it was submitted from and when it was queued,
 * started and found still running.
 */
public final class TaskRecord {
    /** Stack of the thread that submitted the task. */
    public StackTraceElement[] callerStack;
    /** Time it was queued (ms). */
    public long enqueueTime;
    /** Time it started (ms), 0 while queued. */
    public long startTime;
    /** Time the tick found it still running (ms), 0 if it never was. */
    public long tickTime;
    /** Stack of the running task at that tick. */
    public StackTraceElement[] tickStack;
    public Object task;
    public Thread thread;

    public Object info() {
        long end = tickTime > 0 ? tickTime : System.currentTimeMillis();
        return task.getClass().getName() + " waited " + (startTime - enqueueTime) + "ms, ran " + (end - startTime) + "ms";
    }
}
