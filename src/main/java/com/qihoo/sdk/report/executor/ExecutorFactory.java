package com.qihoo.sdk.report.executor;

import android.content.Context;

import com.qihoo.sdk.report.c.e;
import com.qihoo.sdk.report.c.f;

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
 * Hands out the SDK's executors wrapped so that each task is timed by the monitor (c.f); a task
 * that runs longer than {@link #a} ms is reported through WatcherUploader.
 */
public final class ExecutorFactory {
    public static Context e_3;
    /** Longest time (ms) a task may run before it is reported; a value of this SDK, not a server's. */
    public static long a = 10000L;
    static f monitor;

    public static void init(Context context) {
        if (e_3 == null && context != null) {
            e_3 = context.getApplicationContext();
        }
    }

    public static ExecutorService wrap(ExecutorService executor) {
        return (ExecutorService) proxy(executor, ExecutorService.class);
    }

    public static ScheduledExecutorService wrap(ScheduledExecutorService executor) {
        return (ScheduledExecutorService) proxy(executor, ScheduledExecutorService.class);
    }

    static synchronized f monitor() {
        if (monitor == null) {
            monitor = new f(e_3, new a_2());
        }
        return monitor;
    }

    private static Object proxy(final ExecutorService target, Class<?> type) {
        final f m = monitor();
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
    public static final class a_2 {
        public void handle(e record) {
            monitor.c.submit(new WatcherUploader(this, record));
        }
    }
}
