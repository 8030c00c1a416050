package app.stat2;

import android.content.Context;

import com.qihoo.sdk.report.b_2;
import com.qihoo.sdk.report.common.e;
import com.qihoo.sdk.report.common.f;

/**
 * Writes the uid under "uid" and then under "u". There is no try block, so a failure in either
 * call leaves a().
 */
public final class UidTask extends b_2 {
    public final String uid;
    public final Context context;

    public UidTask(Context context, String uid) {
        super(true);
        this.context = context;
        this.uid = uid;
    }

    @Override
    public final void a() {
        f.a(context, "uid", uid);
        com.qihoo.sdk.report.common.l.a(context, e.f(context), "u", uid);
    }
}
