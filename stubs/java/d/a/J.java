// Stand-in for kotlinx-coroutines, kept under its obfuscated name (ScopeCoroutine): only what
// app.deviceid.IdStore uses.
package d.a;

import c.b.b.a.d_2;

public class J implements d_2 {
    public final d_2 caller;

    public J(d_2 caller) {
        this.caller = caller;
    }

    @Override
    public d_2 e() {
        return caller;
    }
}
