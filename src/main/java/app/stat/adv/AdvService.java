/*
 * Contract for services that register an ad callback and trigger it on resume.
 */
package app.stat.adv;

import android.content.Context;

public interface AdvService {
    void register(Context context, AdvListener listener);

    void resume();
}
