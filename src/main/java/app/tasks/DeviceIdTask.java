/*
 * Task that stores an OaidHelper, a Context and a DataType at construction and passes all three to
 * the static OaidHelper.fetchId when execute runs, so the fetch happens wherever the BaseTask is
 * scheduled.
 */
package app.tasks;

import android.content.Context;

import com.qihoo360.ld.sdk.internals.DataType;
import com.qihoo360.ld.sdk.internals.OaidHelper;
import com.qihoo360.ld.sdk.util.BaseTask;

public final class DeviceIdTask extends BaseTask {
    public final OaidHelper owner;
    public final Context context;
    public final DataType type;


    public DeviceIdTask(OaidHelper owner,
                 Context context,
                 DataType type
    ) {
        super();
        this.owner = owner;
        this.context = context;
        this.type = type;
    }


    @Override
    public final void execute() {
        OaidHelper.fetchId(owner, context, type);
    }
}
