/*
 * Holds two process-wide contexts that other classes read directly; setContexts writes both under
 * the class lock, but readers take no lock.
 */
package app.util;

import android.content.Context;

public class ContextHolder {
    public static Context appContext, fallbackContext;



    public static void setContexts(Context appContext, Context fallbackContext) {
        synchronized (ContextHolder.class) {
            ContextHolder.appContext = appContext;
            ContextHolder.fallbackContext = fallbackContext;
        }
    }
}
