// Stand-in for the BLESSED BLE library (com.welie.blessed), which no registry here serves.
// Written from its callers (ibeacons/scpBluetoothScanner, dfu).
package com.welie.blessed;

import android.bluetooth.BluetoothGattCharacteristic;

/** How a characteristic is written: acknowledged by the device or not. */
public enum WriteType {
    WITH_RESPONSE(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT),
    WITHOUT_RESPONSE(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);

    /** The Android write type. */
    public final int writeType;

    WriteType(int writeType) {
        this.writeType = writeType;
    }
}
