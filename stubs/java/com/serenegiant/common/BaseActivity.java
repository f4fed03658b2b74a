/*
 * Stand-in for libcommon's BaseActivity (com.serenegiant.common), not served by any package
 * registry: the activity base of the app's USB camera test screen.
 */
package com.serenegiant.common;

import android.app.Activity;

public class BaseActivity extends Activity {
}
