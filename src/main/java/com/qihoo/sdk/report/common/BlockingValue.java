/*
 * Holds one value that is set once and hands it to readers, blocking them until it arrives.
 * setValue is ignored once a value is present, and getValue returns at once on the fast path.
 */
package com.qihoo.sdk.report.common;

import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

public final class BlockingValue<T> {
    public volatile T value;
    public final ReentrantLock lock = new ReentrantLock();
    public final Condition condition = lock.newCondition();

    public final void setValue(T value) {
        if (this.value != null) return;
        lock.lock();
        try {
            this.value = value;
            condition.signalAll();
        } finally {
            lock.unlock();
        }
    }

    public final T getValue() throws InterruptedException {
        if (value != null) return value;
        lock.lock();
        try {
            // Checked again under the lock, so a value set between the first check and locking is
            // not missed.
            if (value != null) return value;
            condition.await();
            return value;
        } finally {
            lock.unlock();
        }
    }
}
