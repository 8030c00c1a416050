package com.qihoo360.ld.sdk.util;

/**
 * A task of the LD SDK's executors: what execute throws is logged, never passed on.
 */
public abstract class BaseTask implements Runnable {
    @Override
    public final void run() {
        try {
            execute();
        } catch (Throwable e) {
            LDLog.error(getClass().getSimpleName(), e);
        }
    }

    public abstract void execute();
}
