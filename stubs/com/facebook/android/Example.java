package com.facebook.android;

import android.app.Activity;

/**
 * Stand-in for the Facebook SDK's example activity: a plain screen, with no Facebook service here.
 */
public class Example extends Activity {
}
