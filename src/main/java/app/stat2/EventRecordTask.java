/*
 * Resolves the upload level for an event when the task runs and passes it, with the other captured
 * arguments unchanged, to TaskExecutor.reportEvent.
 */
package app.stat2;

import android.content.Context;

import com.qihoo.sdk.report.AbTestTag;
import com.qihoo.sdk.report.QHStatAgent;
import com.qihoo.sdk.report.ReportTask;
import com.qihoo.sdk.report.upload.TaskExecutor;

import java.util.Map;

/**
 * 事件记录 Task
 *
 * 在后台解析最终上报级别，再交给 TaskExecutor 记录事件。
 */
public final class EventRecordTask extends ReportTask {
    public final Context context;
    public final String eventName;
    public final String label;                        // 原始 label
    /**
     * Passed to reportEvent exactly as received; this task neither reads nor changes its entries.
     */
    public final Map properties;
    /**
     * Forwarded as is; its range is not checked here.
     */
    public final int priority;
    public final QHStatAgent.DataUploadLevel uploadLevel;
    public final QHStatAgent.SamplingPlan samplingPlan;          // 抽样计划（nullable）
    public final String extra;                        // 扩展字段（nullable）
    public final AbTestTag abTestTag;                // AB 测试标签（nullable）

    public EventRecordTask(Context context,
                    String eventName,
                    QHStatAgent.DataUploadLevel uploadLevel,
                    String label,
                    Map properties,
                    int priority,
                    QHStatAgent.SamplingPlan samplingPlan,
                    String extra,
                    AbTestTag abTestTag) {
        super(false);
        this.context = context;
        this.eventName = eventName;
        this.uploadLevel = uploadLevel;
        this.label = label;
        this.properties = properties;
        this.priority = priority;
        this.samplingPlan = samplingPlan;
        this.extra = extra;
        this.abTestTag = abTestTag;
    }

    @Override
    public void execute() {
        // The resolved level is local to this call, and the uploadLevel field keeps the caller's
        // original level. There is no try here, so an exception from resolution or reporting
        // propagates out of execute.
        QHStatAgent.DataUploadLevel level = QHStatAgent.resolveUploadLevel(context, eventName, uploadLevel);
        TaskExecutor.reportEvent(context, eventName, label, properties, priority, level, samplingPlan, extra, abTestTag);
    }
}
