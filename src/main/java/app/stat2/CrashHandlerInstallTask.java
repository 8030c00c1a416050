/*
 * Installs the shared CrashHandler as the process-wide default uncaught-exception handler and
 * records it in QHStatAgent.callback.
 */
package app.stat2;

import android.content.Context;

import com.qihoo.sdk.report.QHStatAgent;
import com.qihoo.sdk.report.ReportTask;
import com.qihoo.sdk.report.common.CrashHandler;

/**
 * CrashHandler 安装 Task
 */
public final class CrashHandlerInstallTask extends ReportTask {

    public final Context context;

    public CrashHandlerInstallTask(Context context) {
        super(false);
        this.context = context;
    }

    @Override
    public void execute() {
        // 安装新的 CrashHandler，包装旧的默认 UncaughtExceptionHandler
        QHStatAgent.callback = CrashHandler.getInstance();
        CrashHandler callback = QHStatAgent.callback;
        callback.context = context;
        // The current default handler is captured before setDefaultUncaughtExceptionHandler
        // replaces it. Reversing these two lines would store the CrashHandler as its own previous
        // handler.
        callback.defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(callback);
    }
}
