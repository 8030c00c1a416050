/*
 * Gives mutual exclusion for one named lock file across threads and processes. Threads in this
 * process take a per-path Semaphore(1), which is shared through a static map. Processes are kept
 * apart by a FileChannel lock on the file. lock and tryLock take the semaphore and then the file
 * lock; unlock gives them back in reverse order. close only shuts the file handles. At performance
 * level 4 file locking is off and only the semaphore is used.
 */
package com.qihoo.sdk.report.common;

import android.content.Context;
import android.text.TextUtils;

import internal.util.text.builder.PathUtil;

import com.qihoo.sdk.report.QHConfig;

import java.io.Closeable;
import java.io.File;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.util.HashMap;
import java.util.concurrent.Semaphore;

public final class InterProcessLock implements Closeable {
    public String lockPath;
    public RandomAccessFile lockFile = null;
    public FileChannel lockChannel = null;
    public FileLock fileLock = null;
    /**
     * Worked out once per process from the first context and app key seen; later calls reuse it.
     */
    public static String lockDir = "";
    public Semaphore threadSemaphore;
    /**
     * Shared by all instances for the same path. Instances made through the synchronized create
     * are built under the class lock that guards this map.
     */
    public static HashMap<String, Semaphore> threadSemaphores = new HashMap<String, Semaphore>();
    public boolean lockEnabled = true;

    public static synchronized InterProcessLock create(String lockPath) {
        return new InterProcessLock(lockPath);
    }

    @Override
    public final void finalize() throws Throwable {
        super.finalize();
        close();
    }

    public static String getLockPath(Context context, String fileName) {
        String appKey = CommonUtil.loadAppKey(context);
        if (TextUtils.isEmpty(appKey)) {
            appKey = "DEFAULT_APPKEY";
        }
        if (TextUtils.isEmpty(lockDir)) {
            // Built from the files directory, the app key and "dcsdk"; the directory is prepared
            // before any lock file is placed in it.
            lockDir = PathUtil.join(new StringBuilder().append(context.getFilesDir().getPath()).append(File.separator).append(appKey), File.separator, "dcsdk");
            FileUtil.prepareDirectory(lockDir);
        }
        return PathUtil.join(new StringBuilder().append(lockDir), File.separator, fileName, ".lock");
    }

    public static InterProcessLock open(Context context, String fileName) {
        String lockPath = getLockPath(context, fileName);
        return create(lockPath);
    }

    public InterProcessLock(String lockPath) {
        this.lockPath = lockPath;
        // When this is false the file is never opened and the methods below act on the semaphore
        // alone.
        lockEnabled = !QHConfig.isPerformanceLevel(4);

        initFile();
    }

    private void initFile() {
        // Safe to call again from lock or tryLock; an existing path gets back the same semaphore.
        if (threadSemaphores.containsKey(lockPath)) {
            threadSemaphore = threadSemaphores.get(lockPath);
        } else {
            threadSemaphore = new Semaphore(1);
            threadSemaphores.put(lockPath, threadSemaphore);
        }
        if (!lockEnabled) {
            return;
        }
        try {
            File file = new File(lockPath);
            if (!file.getParentFile().exists()) {
                file.getParentFile().mkdirs();
            }
            if (!file.exists()) {
                try {
                    file.createNewFile();
                } catch (Throwable e) {
                    CommonUtil.logErrorWithThrowable("FL", "", e);
                }
            }
            // Opening in "rw" mode creates the file if missing; the parent directories are made
            // above.
            lockFile = new RandomAccessFile(lockPath, "rw");
            lockChannel = lockFile.getChannel();
        } catch (Throwable e) {
            // On failure lockChannel stays null and lock or tryLock try initFile again.
            CommonUtil.logErrorWithThrowable("FL", "", e);
        }
    }

    public void lock() {
        try {
            // Not reentrant: a second lock from the same thread without unlock waits forever on
            // the permit.
            threadSemaphore.acquire();
            if (!lockEnabled) {
                return;
            }
            synchronized (threadSemaphore) {
                CommonUtil.logDebug("FL", "lock");
                if (lockChannel == null) {
                    initFile();
                }
                // Blocks until no other process holds the file lock.
                fileLock = lockChannel.lock();
            }
        } catch (Exception e) {
            // Checked exceptions such as InterruptedException or IOException are rethrown
            // unchanged without being declared.
            throw sneakyThrow(e);
        }
    }

    /**
     * Only the file lock is tried without blocking; the semaphore wait still blocks. On false the
     * permit stays taken, so callers must still call unlock.
     */
    public boolean tryLock() {
        try {
            threadSemaphore.acquire();
            if (!lockEnabled) {
                return true;
            }
            CommonUtil.logDebug("FL", "tryLock");
            if (lockChannel == null) {
                initFile();
            }
            try {
                if (lockChannel == null) {
                    return false;
                }
                // Returns null when another process holds the lock; an overlapping lock in this
                // JVM throws and is caught below.
                fileLock = lockChannel.tryLock();
            } catch (Throwable e) {
                return false;
            }
            return fileLock != null;
        } catch (Exception e) {
            throw sneakyThrow(e);
        }
    }

    public void unlock() {
        synchronized (threadSemaphore) {
            // The file lock goes first, so a thread let in by the semaphore finds it free.
            if (lockEnabled && fileLock != null) {
                CommonUtil.logDebug("FL", "unlock");
                try {
                    fileLock.release();
                    fileLock = null;
                } catch (Throwable e) {
                }
            }
            // Released only when no permit is free, so extra unlock calls cannot raise the count
            // above one.
            if (threadSemaphore.availablePermits() == 0) {
                threadSemaphore.release();
            }
        }
    }

    @Override
    public synchronized void close() {
        if (!lockEnabled) {
            return;
        }
        if (lockChannel != null) {
            CommonUtil.logDebug("FL", "close");
            try {
                lockChannel.close();
                lockChannel = null;
            } catch (Throwable e) {
            }
        }
        if (lockFile != null) {
            try {
                lockFile.close();
                lockFile = null;
            } catch (Throwable e) {
            }
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
