/*
 * Relays change notices for a multi-process SharedPreferences into local listener callbacks. A
 * broadcast carries a preferences name and a list of changed keys. When the name matches this
 * instance's name, each registered OnSharedPreferenceChangeListener is called once per key, with
 * this preferences object as the source. Broadcasts for other names, or with no key list, are
 * ignored.
 */
package app.report.runtime;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.qihoo.sdk.report.common.CommonUtil;
import com.qihoo.sdk.report.common.MultiprocessSharedPreferences;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class MultiprocessPrefsReceiver extends BroadcastReceiver {
    public final MultiprocessSharedPreferences preferences;

    public MultiprocessPrefsReceiver(MultiprocessSharedPreferences multiprocessPreferences) {
        this.preferences = multiprocessPreferences;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            String preferencesName = intent.getStringExtra("name");
            List<String> keysModified = (List<String>) intent.getSerializableExtra("value");
            String keyName = MultiprocessSharedPreferences.getName(preferences);
            // If getName returns null, this throws and the error is logged.
            if (keyName.equals(preferencesName)) {
                if (null != keysModified) {
                    // The listeners are copied into a new set first, so a listener that registers
                    // or unregisters during its callback does not change the set being iterated.
                    Set<SharedPreferences.OnSharedPreferenceChangeListener> listeners = new HashSet<SharedPreferences.OnSharedPreferenceChangeListener>(MultiprocessSharedPreferences.getListeners
                            (preferences).keySet());
                    // Keys are walked from last to first: for keys [a, b], each listener hears b
                    // and then a.
                    for (int i = keysModified.size() - 1; i >= 0; i--) {
                        final String key = keysModified.get(i);
                        for (SharedPreferences.OnSharedPreferenceChangeListener li : listeners) {
                            // Null entries among the registered listeners are skipped.
                            if (null != li) {
                                li.onSharedPreferenceChanged(preferences, key);
                            }
                        }
                    }
                }
            }
        } catch (Throwable e) {
            CommonUtil.logErrorWithThrowable("MultiSharedPref", "", e);
        }
    }
}
