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
 * ExecutorFactory.a is handed once to ExecutorFactory's handler: by the tick (timer every
 * ExecutorFactory.a ms, and the system's minute tick) while it still runs, or when it ends.
 */
public final class f {
    /** The monitor's own thread: ticks and reports run on it. */
    public final ExecutorService c = Executors.newSingleThreadExecutor();
    final Map<Object, e> queued = new IdentityHashMap<Object, e>();
    final Map<Object, e> running = new IdentityHashMap<Object, e>();
    final ThreadLocal<e> current = new ThreadLocal<e>();
    final ExecutorFactory.a_2 handler;

    public f(Context context, ExecutorFactory.a_2 handler) {
        this.handler = handler;
        new Timer("TargetWatchersMonitor", true).schedule(new b_2(this), ExecutorFactory.a, ExecutorFactory.a);
        if (context != null) {
            new c_2(this).register(context);
        }
    }

    /** Called where the task is submitted: records the caller and the queue time. */
    public synchronized void queue(Object task) {
        e record = new e();
        record.a = Thread.currentThread().getStackTrace();
        record.b = System.currentTimeMillis();
        record.task = task;
        queued.put(task, record);
    }

    /** Dequeued: the task's record goes with the thread that runs it. */
    public synchronized void a(Object task) {
        current.set(queued.remove(task));
    }

    /** Started. */
    public synchronized void b(Object task) {
        e record = current.get();
        if (record == null) {
            record = queued.remove(task);
        }
        if (record == null) {
            record = new e();
            record.b = System.currentTimeMillis();
            record.task = task;
        }
        record.c = System.currentTimeMillis();
        record.thread = Thread.currentThread();
        current.remove();
        running.put(task, record);
    }

    /** Ended (plain runnables). */
    public void c(Object task) {
        d(task);
    }

    /** Ended: a slow task the tick has not reported yet is reported now. */
    public void d(Object task) {
        e record;
        synchronized (this) {
            record = running.remove(task);
        }
        if (record != null && record.d == 0 && System.currentTimeMillis() - record.c > ExecutorFactory.a) {
            handler.handle(record);
        }
    }

    /** Tick: reports each task that has been running longer than the limit, once. */
    public static void a(f monitor) {
        List<e> slow = new ArrayList<e>();
        long now = System.currentTimeMillis();
        synchronized (monitor) {
            for (e record : monitor.running.values()) {
                if (record.d == 0 && now - record.c > ExecutorFactory.a) {
                    record.d = now;
                    record.e = record.thread.getStackTrace();
                    slow.add(record);
                }
            }
        }
        for (e record : slow) {
            monitor.handler.handle(record);
        }
    }

    public static final class b_2 extends TimerTask {
        public final f this$0;

        public b_2(f monitor) {
            this.this$0 = monitor;
        }

        @Override
        public void run() {
            this$0.c.submit(new WatcherTickRunnable(this));
        }
    }

    public static final class c_2 {
        public final f this$0;

        public c_2(f monitor) {
            this.this$0 = monitor;
        }

        void register(Context context) {
            context.registerReceiver(new MonitorReceiver(this), new IntentFilter(Intent.ACTION_TIME_TICK));
        }
    }
}
