/*
 * Background thread that applies one SpEditor's pending changes to the data map of the preferences
 * that editor belongs to.
 */
package app.report.runtime;

import com.qihoo.sdk.report.common.SharedPrefsImpl;

public final class SpApplyThread extends Thread {
    public final SharedPrefsImpl.SpEditor editor;

    public SpApplyThread(SharedPrefsImpl.SpEditor editor) {
        this.editor = editor;
    }

    @Override
    public void run() {
        SharedPrefsImpl.SpEditor.applyChanges(editor, SharedPrefsImpl.getDataMap(editor.getSp()));
    }
}
