/*
 * Holds mutable state for one device: its identifiers, peripheral address and name, three Long
 * timestamps, and Bluetooth and socket flags defaulting to false.
 */
package com.veldevan.ibeacons.scpBluetoothScanner.models

data class MHubProcess(
    var unitId: String,
    var mprofilerId: String,
    var peripheralAddress: String,
    var peripheralName: String,
    var lastTimeScanned: Long,
    var lastTimeConnected: Long,
    var lastFirmwareUpdate: Long,
    var bluetoothConnected: Boolean = false,
    var socketConnected: Boolean = false
)
