/*
 * Holds one shared package-name string, public, static and not final, so any code can read or
 * reassign it.
 */
package app.constants;

public class AppConstants {

    public static String appPackageName = "com.qihoo.appstore";
}
