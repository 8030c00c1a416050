/*
 * Waits one second and then stops the owner's upload timer. If the sleep is interrupted, the stop
 * is skipped without notice.
 */
package app.report.tasks;

/*
 * 延迟一秒后停止上报定时器
 */
public final class DelayedStopTask implements Runnable {

    public final BackgroundUploadListener owner;

    public DelayedStopTask(BackgroundUploadListener owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        try {
            Thread.sleep(1000L);
            this.owner.timer.stop();
        } catch (Exception e) {
        }
    }
}
