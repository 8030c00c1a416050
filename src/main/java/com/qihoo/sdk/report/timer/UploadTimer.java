/*
 * Process-wide timer that periodically schedules report uploads. getInstance lazily creates the
 * singleton, which registers a BackgroundUploadListener and reads the maximum first delay. start
 * arms the timer only when stopped, and setInterval schedules TickTask at a fixed rate. The first
 * run is delayed by the part of the interval not yet elapsed since lastTickTime. triggerUpload
 * submits UploadTask unless one is still running, and stop cancels the schedule, shuts down both
 * executors and notifies stopListener.
 */
package com.qihoo.sdk.report.timer;

import android.content.Context;
import android.text.TextUtils;

import app.report.tasks.BackgroundUploadListener;
import app.report.tasks.TickTask;
import app.report.tasks.UploadTask;

import com.qihoo.sdk.report.QHConfig;
import com.qihoo.sdk.report.QHStatAgent;
import com.qihoo.sdk.report.executor.ExecutorFactory;
import com.qihoo.sdk.report.common.BroadcastManager;
import com.qihoo.sdk.report.common.CommonUtil;
import com.qihoo.sdk.report.common.FileUtil;
import com.qihoo.sdk.report.common.GlobalConfig;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * 后台数据定时上报类
 */
public final class UploadTimer {
    /**
     * Created only through the synchronized getInstance, so one instance exists per process.
     */
    public static UploadTimer instance;
    public final Context appContext;
    public final int retryCount = 3;
    public ScheduledExecutorService timerExecutor;
    public ScheduledFuture timerFuture;
    public ExecutorService uploadExecutor;
    public Future<?> uploadFuture;
    /**
     * In seconds: setInterval stops the timer instead of scheduling when the first delay would
     * exceed it; the constructor replaces the default of 30 with the configured value.
     */
    public long maxInterval = 30;
    public long firstInterval = 0;
    /**
     * Milliseconds since the epoch, compared against currentTimeMillis; reloaded from the "tick"
     * lock file only in debug mode.
     */
    public long lastTickTime;
    /**
     * Counts every triggerUpload call, including skipped ones, and start resets it to zero.
     */
    public long uploadCount = 0;
    public long interval;
    /**
     * Starts true so the first start call proceeds.
     */
    public boolean stopped = true;
    public boolean firstUpload = true;
    public int repeats = 0;
    public OnStopListener stopListener;

    public UploadTimer(Context context) {
        this.appContext = context.getApplicationContext();
        BroadcastManager.addListener(this.appContext, new BackgroundUploadListener(this));
        this.maxInterval = GlobalConfig.getReportTimerMaxTime(context);
    }

    public static synchronized UploadTimer getInstance(Context context) {
        if (instance == null) {
            instance = new UploadTimer(context);
        }
        return instance;
    }

    /**
     * Outside debug mode this returns the in-memory value. In debug mode it reads the "tick" file
     * when the delay from the in-memory value fits within maxInterval; an empty or unparsable file
     * keeps the old value.
     */
    private long loadLastTickTime(long interval) {
        if (!QHConfig.debugEnabled) {
            return lastTickTime;
        }
        // For example, with interval 60 and a last tick 20 s ago, span is 20 and the delay 40; abs
        // makes a future timestamp count as elapsed too.
        long span = Math.abs(System.currentTimeMillis() - lastTickTime) / 1000;
        long initialDelay = interval > span ? interval - span : 0;
        if (initialDelay <= maxInterval) {
            try {
                String savedTick = FileUtil.readFile(GlobalConfig.getLockFile(appContext, "tick"));
                CommonUtil.logDebug("Timer", "get lastTickTime:".concat(savedTick));
                if (!TextUtils.isEmpty(savedTick)) {
                    this.lastTickTime = Long.parseLong(savedTick);
                }
            } catch (Exception e) {
                CommonUtil.logErrorWithThrowable("Timer", "", e);
            }
        }
        return lastTickTime;
    }

    public final synchronized void start(long times) {
        CommonUtil.logDebug("Timer", "start 定时器 times: " + times);
        if (!stopped) {
            return;
        }
        stopped = false;
        this.uploadCount = 0;
        // The argument only sets firstInterval, which is 1 in debug mode; the interval actually
        // scheduled comes from the L5 upload limit.
        firstInterval = QHConfig.debugEnabled ? 1 : times;
        // Recreates the scheduler after stop or a non-positive interval shut it down.
        if (timerExecutor == null || timerExecutor.isShutdown()) {
            ExecutorFactory.init(appContext);
            timerExecutor = ExecutorFactory.wrap(Executors.newSingleThreadScheduledExecutor());
        }
        times = CommonUtil.getDataUploadLimit(appContext, QHStatAgent.DataUploadLevel.L5);
        setInterval(times);// 初始化时间间隔
    }

    /**
     * 改变上报时间
     *
     * @param interval 上报时间间隔
     */
    public final void setInterval(long interval) {
        CommonUtil.logDebug("Timer", "上报间隔已由" + this.interval + "变更为：" + interval + "秒");
        this.interval = interval;
        if (timerFuture != null && !timerFuture.isCancelled()) {
            // cancel(false) lets a tick already running finish before rescheduling.
            timerFuture.cancel(false);
        }
        if (interval > 0) {
            long currentTime = System.currentTimeMillis();
            long lastTime = loadLastTickTime(interval);
            long span = Math.abs(currentTime - lastTime) / 1000;
            // For example, with interval 300 s, a last tick 100 s ago gives a 200 s first delay,
            // and one 400 s ago gives 0, so the first tick runs at once.
            long initialDelay = interval > span ? interval - span : 0;
            CommonUtil.logDebug("Timer", "ConnectionTimer interval:" + interval + ",FirstTime:" + initialDelay + ",span:" + span + ",last:" + lastTime);
            if (initialDelay > maxInterval) {
                // stop marks the timer stopped, so a later start can schedule it again.
                stop();
                return;
            }
            timerFuture = timerExecutor.scheduleAtFixedRate(new TickTask(this), initialDelay, interval, TimeUnit.SECONDS);
        } else {
            // A zero or negative interval shuts down both executors and marks the timer stopped,
            // so a later start() creates them again.
            if (timerExecutor != null) {
                timerExecutor.shutdown();
            }
            if (uploadExecutor != null) {
                uploadExecutor.shutdown();
            }
            stopped = true;
        }
    }

    public final synchronized void triggerUpload() {
        CommonUtil.logDebug("Timer", "call method upload()");
        uploadCount++;
        // Keeps at most one UploadTask in flight; calls during an upload are dropped, not queued.
        if (uploadFuture != null && !uploadFuture.isDone()) {
            CommonUtil.logDebug("Timer", "now is uploading data");
            return;
        }

        // Recreated here because stop and a non-positive interval shut this executor down.
        if (uploadExecutor == null || uploadExecutor.isShutdown()) {
            ExecutorFactory.init(appContext);
            uploadExecutor = ExecutorFactory.wrap(CommonUtil.createExecutor());
        }
        uploadFuture = uploadExecutor.submit(new UploadTask(this));
    }

    public final void stop() {
        if (timerFuture != null && !timerFuture.isCancelled()) {
            // Unlike setInterval, cancel(true) interrupts a tick that is running.
            timerFuture.cancel(true);
        }
        if (timerExecutor != null && !timerExecutor.isShutdown()) {
            timerExecutor.shutdown();
        }
        if (uploadExecutor != null && !uploadExecutor.isShutdown()) {
            uploadExecutor.shutdown();
        }
        // Notifies only on the transition from running to stopped, so repeated stop calls do not
        // fire the listener again.
        if (stopListener != null && !stopped) {
            stopListener.onStopped();
        }
        stopped = true;
        CommonUtil.logDebug("Timer", "stoped 定时器");
    }

    public interface OnStopListener {
        void onStopped();
    }
}
