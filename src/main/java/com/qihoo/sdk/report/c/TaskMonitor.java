package com.qihoo.sdk.report.c;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.qihoo.sdk.report.executor.ExecutorFactory;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import b.c.d.b.watcher.MonitorReceiver;
import b.c.d.b.watcher.WatcherTickRunnable;

/**
 * Watches the tasks of the executors ExecutorFactory wraps. A task that runs longer than
 * ExecutorFactory.maxTime is handed once to ExecutorFactory's handler: by the tick (timer every
 * ExecutorFactory.maxTime ms, and the system's minute tick) while it still runs, or when it ends.
 */
public final class TaskMonitor {
    /** The monitor's own thread: ticks and reports run on it. */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Identity maps: tasks match by reference, so two distinct tasks that are equal() keep
     * separate records.
     */
    final Map<Object, TaskRecord> queued = new IdentityHashMap<Object, TaskRecord>();
    final Map<Object, TaskRecord> running = new IdentityHashMap<Object, TaskRecord>();
    final ThreadLocal<TaskRecord> current = new ThreadLocal<TaskRecord>();
    final ExecutorFactory.SlowTaskHandler handler;

    public TaskMonitor(Context context, ExecutorFactory.SlowTaskHandler handler) {
        this.handler = handler;
        // Daemon timer thread, so it does not hold the JVM open. maxTime must be above 0, since
        // Timer rejects a period of 0 or less with IllegalArgumentException.
        new Timer("TargetWatchersMonitor", true).schedule(new TimerTick(this), ExecutorFactory.maxTime, ExecutorFactory.maxTime);
        if (context != null) {
            // Without a context only the timer ticks.
            new MinuteTick(this).register(context);
        }
    }

    /** Called where the task is submitted: records the caller and the queue time. */
    public synchronized void queue(Object task) {
        TaskRecord record = new TaskRecord();
        // Captured on the submitting thread, so a report can show who queued the slow task.
        record.callerStack = Thread.currentThread().getStackTrace();
        record.enqueueTime = System.currentTimeMillis();
        record.task = task;
        queued.put(task, record);
    }

    /** Dequeued: the task's record goes with the thread that runs it. */
    public synchronized void onDequeued(Object task) {
        // Called on the thread that will run the task; the ThreadLocal carries the record to
        // onStarted on that same thread.
        current.set(queued.remove(task));
    }

    /** Started. */
    public synchronized void onStarted(Object task) {
        TaskRecord record = current.get();
        // Fallbacks: a task not passed through onDequeued is taken from queued; one never queued
        // gets a record whose queue time equals its start time.
        if (record == null) {
            record = queued.remove(task);
        }
        if (record == null) {
            record = new TaskRecord();
            record.enqueueTime = System.currentTimeMillis();
            record.task = task;
        }
        record.startTime = System.currentTimeMillis();
        record.thread = Thread.currentThread();
        // Cleared so the next task on this pooled thread doesn't pick up this record.
        current.remove();
        running.put(task, record);
    }

    /** Ended (plain runnables). */
    public void onRunnableEnded(Object task) {
        onEnded(task);
    }

    /** Ended: a slow task the tick has not reported yet is reported now. */
    public void onEnded(Object task) {
        TaskRecord record;
        synchronized (this) {
            // Only the map access is locked; the handler runs outside the lock.
            record = running.remove(task);
        }
        // tickTime 0 means no tick reported it, so each slow task is reported once: by a tick
        // while running or here when it ends.
        if (record != null && record.tickTime == 0 && System.currentTimeMillis() - record.startTime > ExecutorFactory.maxTime) {
            handler.handle(record);
        }
    }

    /** Tick: reports each task that has been running longer than the limit, once. */
    public static void tick(TaskMonitor monitor) {
        List<TaskRecord> slow = new ArrayList<TaskRecord>();
        long now = System.currentTimeMillis();
        synchronized (monitor) {
            for (TaskRecord record : monitor.running.values()) {
                // Strictly longer: with maxTime 5000 and a start at 1000, a tick at 6000 skips it
                // and one at 7000 reports it.
                if (record.tickTime == 0 && now - record.startTime > ExecutorFactory.maxTime) {
                    // Set under the lock, so onEnded and later ticks see the task as reported.
                    // tickStack shows where the running thread is at this moment.
                    record.tickTime = now;
                    record.tickStack = record.thread.getStackTrace();
                    slow.add(record);
                }
            }
        }
        // Handlers run after the lock is released, so a slow handler does not block queue, start
        // or end of other tasks.
        for (TaskRecord record : slow) {
            monitor.handler.handle(record);
        }
    }

    public static final class TimerTick extends TimerTask {
        public final TaskMonitor monitor;

        public TimerTick(TaskMonitor monitor) {
            this.monitor = monitor;
        }

        @Override
        public void run() {
            // Only submits: the tick's work runs on the monitor's executor, not on the timer
            // thread.
            monitor.executor.submit(new WatcherTickRunnable(this));
        }
    }

    public static final class MinuteTick {
        public final TaskMonitor monitor;

        public MinuteTick(TaskMonitor monitor) {
            this.monitor = monitor;
        }

        void register(Context context) {
            // ACTION_TIME_TICK reaches only receivers registered at runtime, once a minute.
            context.registerReceiver(new MonitorReceiver(this), new IntentFilter(Intent.ACTION_TIME_TICK));
        }
    }
}
