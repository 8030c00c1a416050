// Stand-in for an outside helper kept under its obfuscated name (a SIM-operator request), which the tree does
// not hold: only what app.deviceid.IdStore uses.
package b.c.f.a;

public final class a_2 {
    public final int type;
    public final String number;
    public final int slot;
    public final int requestCode;

    public a_2(int type, String number, int slot, int requestCode) {
        this.type = type;
        this.number = number;
        this.slot = slot;
        this.requestCode = requestCode;
    }

    public a_2(int type, int requestCode) {
        this(type, null, -1, requestCode);
    }
}
