package app.tasks;

import com.qihoo360.ld.sdk.internals.CloudControl;
import com.qihoo360.ld.sdk.util.BaseTask;
import com.qihoo360.ld.sdk.util.LDLog;

// 云控更新任务
public final class CloudControlTask extends BaseTask {
    public final CloudControl owner;


    public CloudControlTask(CloudControl owner) {
        super();
        this.owner = owner;
    }


    @Override
    public final void execute() {
        if (!CloudControl.isUpdateDue(owner)) {
            LDLog.debug("Cloud control updates are not intermittent", new Object[0]);
            return;
        }
        CloudControl.update(owner);
    }
}
