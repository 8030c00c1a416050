// Stand-in for kotlinx-coroutines, kept under its obfuscated name (Job): only what
// app.deviceid.IdStore uses.
package d.a;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public interface ca {
    M a(boolean onCancelling, boolean invokeImmediately, Function1<? super Throwable, Unit> handler);
}
