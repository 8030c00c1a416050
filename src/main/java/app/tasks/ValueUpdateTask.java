/*
 * When executed, reads the entry for its key from ValueStore's static values map and passes it to
 * the callback, so the value reflects the map at run time, not at construction.
 */
package app.tasks;

import com.qihoo360.ld.sdk.internals.ValueStore;
import com.qihoo360.ld.sdk.util.BaseTask;

/**
 * @Description :  按 key 取出缓存值并回调
 *
 */
public final class ValueUpdateTask extends BaseTask {
    public final String key;
    public final ValueStore.Callback callback;
    public ValueUpdateTask(ValueStore.Updater owner, ValueStore.Callback callback, String key) {
        super();
        this.callback = callback;
        this.key = key;
    }

    @Override
    public final void execute() {
        callback.onValue(ValueStore.values.get(key));
    }
}
