// Stand-in for the plugin framework that hosts this app (the plugin class loading), which is not fetched: only
// what app.deviceid.IdStore uses.
package b.d.f.b.e;

public final class b_2 {
    public static Class<?> a(ClassLoader loader, String name) {
        try {
            return Class.forName(name, false, loader);
        } catch (ClassNotFoundException e) {
            return null;
        }
    }
}
