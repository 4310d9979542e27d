/*
 * Holds the sBeacon's beacon UUID, its GATT service UUID and the UUIDs of its button-press,
 * battery, command, timestamp and status characteristics. They are string constants in a companion
 * object, read through the class name without an instance.
 */
package com.veldevan.ibeacons.scpBluetoothScanner.sbeacon

internal class SBeaconConstants {

    companion object {

        const val S_BEACON_UUID = "E2C56DB5-DFFB-48D2-B060-D0F5A71096E0"

        // SBeacon Service
        const val S_BEACON_SERVICE_UUID = "10d15a74-03b4-3586-42c3-3639955b9c3b"
        const val S_BEACON_CHARACTERISTIC_BUTTON_PRESS_UUID = "00001526-1212-efde-1523-785feabcd123"
        const val S_BEACON_CHARACTERISTIC_BATTERY_UUID = "00002a19-0000-1000-8000-00805f9b34fb"
        const val S_BEACON_CHARACTERISTIC_COMMAND_UUID = "10d10004-03b4-3586-42c3-3639955b9c3b"
        const val S_BEACON_CHARACTERISTIC_TIMESTAMP_UUID = "10d10003-03b4-3586-42c3-3639955b9c3b"
        const val S_BEACON_CHARACTERISTIC_STATUS_UUID = "10d10005-03b4-3586-42c3-3639955b9c3b"
    }
}
