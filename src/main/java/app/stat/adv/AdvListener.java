/*
 * Marker interface with no methods; the services cast it to AdvCallback.
 */
package app.stat.adv;

public interface AdvListener {
}
