package com.qihoo.sdk.report;

import com.qihoo.sdk.report.common.CommonUtil;

/**
 * Base of the SDK's queued tasks: run() calls execute() and logs whatever it throws, so a failing
 * task never ends the executor's thread.
 */
public abstract class ReportTask implements Runnable {
    /** Given by each task (true for most I/O and event tasks); nothing in the tree reads it. */
    public final boolean flag;

    public ReportTask(boolean flag) {
        this.flag = flag;
    }

    protected abstract void execute() throws Exception;

    @Override
    public void run() {
        // Throwable, not only Exception: even an Error is logged under the task's class name, and
        // the executor's next task still runs.
        try {
            execute();
        } catch (Throwable e) {
            CommonUtil.logErrorWithThrowable(getClass().getSimpleName(), "run", e);
        }
    }
}
