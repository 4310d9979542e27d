/*
 * Receives decoded battery voltage and IDs; the default callback ignores them.
 */
package com.veldevan.ibeacons;

class BLEBatteryStatusListener {
    public void onBatteryStatusReceived(float voltage, int majorID, int minorID) {

    }
}
