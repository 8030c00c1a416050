/*
 * Background task that asks CloudConfigManager whether the update is due for the given owner and
 * runs the update only if it is; otherwise it logs and returns.
 */
package app.tasks;

import com.qihoo360.ld.sdk.internals.CloudConfigManager;
import com.qihoo360.ld.sdk.util.BaseTask;
import com.qihoo360.ld.sdk.util.LDLog;

// 云控更新任务
public final class CloudControlTask extends BaseTask {
    public final CloudConfigManager owner;


    public CloudControlTask(CloudConfigManager owner) {
        super();
        this.owner = owner;
    }


    @Override
    public final void execute() {
        if (!CloudConfigManager.isUpdateDue(owner)) {
            LDLog.debug("Cloud control updates are not intermittent");
            return;
        }
        CloudConfigManager.update(owner);
    }
}
