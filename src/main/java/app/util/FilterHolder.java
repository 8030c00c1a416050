/*
 * Holds a static name; loading the class constructs an EmptyNameFilter and discards it.
 */
package app.util;

public class FilterHolder {
    public static String name;

    static {
        new EmptyNameFilter();
    }

}
