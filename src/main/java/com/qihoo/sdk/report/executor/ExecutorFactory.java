package com.qihoo.sdk.report.executor;

import android.content.Context;

import com.qihoo.sdk.report.c.TaskMonitor;
import com.qihoo.sdk.report.c.TaskRecord;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledExecutorService;

import b.c.d.b.watcher.MonitoredCallable;
import b.c.d.b.watcher.MonitoredRunnable;
import b.c.d.b.watcher.TracedRunnable;
import b.c.d.b.watcher.WatcherUploader;

/**
 * Hands out the SDK's executors wrapped so that each task is timed by the monitor (TaskMonitor); a
 * task that runs longer than {@link #maxTime} ms is reported through WatcherUploader.
 */
public final class ExecutorFactory {
    public static Context appContext;
    /** Longest time (ms) a task may run before it is reported; a value of this SDK, not a server's. */
    public static long maxTime = 10000L;
    static TaskMonitor monitor;

    public static void init(Context context) {
        if (appContext == null && context != null) {
            appContext = context.getApplicationContext();
        }
    }

    public static ExecutorService wrap(ExecutorService executor) {
        return (ExecutorService) proxy(executor, ExecutorService.class);
    }

    public static ScheduledExecutorService wrap(ScheduledExecutorService executor) {
        return (ScheduledExecutorService) proxy(executor, ScheduledExecutorService.class);
    }

    static synchronized TaskMonitor monitor() {
        if (monitor == null) {
            monitor = new TaskMonitor(appContext, new SlowTaskHandler());
        }
        return monitor;
    }

    private static Object proxy(final ExecutorService target, Class<?> type) {
        final TaskMonitor m = monitor();
        return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, new InvocationHandler() {
            @Override
            public Object invoke(Object p, Method method, Object[] args) throws Throwable {
                if (args != null && args.length > 0) {
                    Object task = args[0];
                    if (task instanceof Runnable) {
                        m.queue(task);
                        args[0] = method.getName().equals("execute") ? new MonitoredRunnable((Runnable) task, m) : new TracedRunnable((Runnable) task, m);
                    } else if (task instanceof Callable) {
                        m.queue(task);
                        args[0] = new MonitoredCallable((Callable) task, m);
                    }
                }
                try {
                    return method.invoke(target, args);
                } catch (InvocationTargetException ex) {
                    throw ex.getCause();
                }
            }
        });
    }

    /** Reports a slow task's record on the monitor's thread. */
    public static final class SlowTaskHandler {
        public void handle(TaskRecord record) {
            monitor.executor.submit(new WatcherUploader(this, record));
        }
    }
}
