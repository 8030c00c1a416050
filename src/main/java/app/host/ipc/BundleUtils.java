/*
 * Points an incoming Bundle at this class's class loader before its values are read; a null Bundle
 * is skipped.
 */
package app.host.ipc;

import android.os.Bundle;

public class BundleUtils  {

    public static void applyClassLoader(Bundle args) {
        if (args != null) {
            args.setClassLoader(BundleUtils.class.getClassLoader());
        }
    }
}
