package com.qihoo.appstore.lite.plugin.homepage.activity;

import android.app.Activity;

/** An activity under the name of the app's home page (a plugin's, not in this tree). */
public class MainActivity extends Activity {
}
