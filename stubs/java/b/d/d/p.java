// Stand-in for the plugin framework that hosts this app (the plugin registry), which is not fetched: only
// what app.deviceid.IdStore uses.
package b.d.d;

public class p {
}
