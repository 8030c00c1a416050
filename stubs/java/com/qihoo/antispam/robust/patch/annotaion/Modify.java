// Stand-in for the hot-patch runtime (Robust, relocated as com.qihoo.antispam.robust): marks a
// method a patch may replace (the package's spelling is the runtime's).
package com.qihoo.antispam.robust.patch.annotaion;

public @interface Modify {
}
