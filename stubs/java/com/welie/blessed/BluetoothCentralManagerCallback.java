// Stand-in for the BLESSED BLE library (com.welie.blessed), which no registry here serves.
// Written from its callers (ibeacons/scpBluetoothScanner, dfu).
package com.welie.blessed;

import android.bluetooth.le.ScanResult;

/** Events of the central, delivered on the central's Handler. Override what you need. */
public abstract class BluetoothCentralManagerCallback {

    public void onConnectedPeripheral(BluetoothPeripheral peripheral) {
    }

    public void onConnectionFailed(BluetoothPeripheral peripheral, HciStatus status) {
    }

    public void onDisconnectedPeripheral(BluetoothPeripheral peripheral, HciStatus status) {
    }

    public void onDiscoveredPeripheral(BluetoothPeripheral peripheral, ScanResult scanResult) {
    }

    public void onScanFailed(ScanFailure scanFailure) {
    }

    /** state: a BluetoothAdapter.STATE_* value. */
    public void onBluetoothAdapterStateChanged(int state) {
    }
}
