// Stand-in for kotlinx-coroutines, kept under its obfuscated name (Job): only what
// app.deviceid.IdStore uses.
package d.a;

import c.d.a.l;
import c.f_2;

public interface ca {
    M a(boolean onCancelling, boolean invokeImmediately, l<? super Throwable, f_2> handler);
}
