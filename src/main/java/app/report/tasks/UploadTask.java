/*
 * Runs one upload pass. It stops the timer when the DataStore says there is nothing to upload.
 * Otherwise it takes the "report" inter-process lock and records the tick time in memory and in a
 * file. It then flushes the DataStore and sends pending data, repeating while an immediate-upload
 * request stays pending and the network is up, limited by retryCount. The first pass runs even
 * without a network, and the lock is always released.
 */
package app.report.tasks;

import android.content.Context;

import com.qihoo.sdk.report.common.CommonUtil;
import com.qihoo.sdk.report.common.FileUtil;
import com.qihoo.sdk.report.common.GlobalConfig;
import com.qihoo.sdk.report.common.InterProcessLock;
import com.qihoo.sdk.report.common.SPUtils;
import com.qihoo.sdk.report.network.NetworkSender;
import com.qihoo.sdk.report.storage.DataStore;
import com.qihoo.sdk.report.timer.UploadTimer;

/*
 * 上报任务
 */
public final class UploadTask implements Runnable {

    public final UploadTimer timer;

    public UploadTask(UploadTimer timer) {
        this.timer = timer;
    }

    @Override
    public final void run() {
        // 不需要上报时停止定时器
        if (DataStore.shouldStopUpload(timer.appContext)) {
            // This return happens before any lock is taken.
            timer.stop();
            return;
        }

        InterProcessLock lock=null;
        try {
        	CommonUtil.logDebug("Timer", "try upload data");
            // 进程锁
            lock = InterProcessLock.open(timer.appContext, "report");
            if (!lock.tryLock()) {
            	CommonUtil.logDebug("Timer", "locked");
                // When another process holds the lock, this pass is skipped and lastTickTime stays
                // unchanged.
                return;
            }
            CommonUtil.logDebug("Timer", "upload");
            // 触发上报时间
            timer.lastTickTime = System.currentTimeMillis();
            CommonUtil.logDebug("Timer", new StringBuilder().append("update lastTickTime:").append(timer.lastTickTime).toString());
            // The tick time is written to the "tick" lock file as a decimal string of epoch
            // milliseconds.
            FileUtil.writeFile(GlobalConfig.getLockFile(timer.appContext, "tick"),String.valueOf(timer.lastTickTime));
            try {
            	// 触发上报时网络可用，直接上报
                if (CommonUtil.isNetworkAvailable(timer.appContext) || timer.firstUpload) {
                    while (true) {
                        // The request flag is cleared before flushing, so a request that arrives
                        // during this pass sets it again and causes one more loop.
                        SPUtils.clearUploadImmediately(timer.appContext);
                        final Context appContext = timer.appContext;
                        if (DataStore.instance == null) {
                            DataStore.init(appContext);
                        }
                        DataStore.instance.flush();
                        NetworkSender.sendPending();
                        // 重复次数达到 3 次、没有立即上报请求或网络不可用时结束
                        if (timer.repeats >= timer.retryCount || !SPUtils.hasUploadImmediately(timer.appContext) || !CommonUtil.isNetworkAvailable(timer.appContext)) {
                            break;
                        }
                        // repeats is not reset here, only in StartCommandTask. With a retryCount
                        // of 3 and repeats at 0, at most four flush-and-send passes run, and later
                        // ticks make only one pass.
                        timer.repeats++;
                    }
                }
            } catch (Throwable t) {
                CommonUtil.logErrorWithThrowable("Timer", "", t);
            } finally {
                // firstUpload is cleared even when the loop threw, so the offline exception
                // applies only once per timer.
                timer.firstUpload = false;
            }
        } catch (Throwable t) {
            CommonUtil.logErrorWithThrowable("Timer", "", t);
        } finally {
            if (lock != null) {
                try {
                    lock.unlock();
                    lock.close();
                } catch (Exception ignored) {
                }
            }
        }
    }
}
