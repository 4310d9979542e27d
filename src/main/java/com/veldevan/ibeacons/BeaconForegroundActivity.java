/*
 * An Activity subclass that adds no behaviour of its own.
 */
package com.veldevan.ibeacons;

import android.app.Activity;

public class BeaconForegroundActivity extends Activity {
}
