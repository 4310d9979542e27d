// Stand-in for the BLESSED BLE library (com.welie.blessed), which no registry here serves.
// Written from its callers (ibeacons/scpBluetoothScanner, dfu).
package com.welie.blessed;

import android.bluetooth.BluetoothProfile;

/** Connection state of a peripheral. */
public enum ConnectionState {
    DISCONNECTED(BluetoothProfile.STATE_DISCONNECTED),
    CONNECTING(BluetoothProfile.STATE_CONNECTING),
    CONNECTED(BluetoothProfile.STATE_CONNECTED),
    DISCONNECTING(BluetoothProfile.STATE_DISCONNECTING);

    public final int value;

    ConnectionState(int value) {
        this.value = value;
    }
}
