/*
 * Derives two 16-bit IDs from a colon-separated MAC address each time they are read; nothing is
 * cached.
 */
package com.veldevan.ibeacons.scpBluetoothScanner.sbeacon

import com.neovisionaries.bluetooth.ble.advertising.ADManufacturerSpecific

/**
 *  Beacon identified by its MAC address; the major and minor IDs are derived from it.
 */
data class UBeacon (val macAddress: String) : ADManufacturerSpecific() {
    val majorId: Int
        get() {
            if (macAddress.length < 12) return 0
            var records = macAddress.split(":")
            // The sixth octet is the high byte and the fifth the low byte, so "0A" and "01" give
            // 10*256+1 = 2561.
            var major = Integer.parseInt(records[5],16) * 256 + Integer.parseInt(records[4],16)
            return major
        }

     val minorId: Int
        get() {
            if (macAddress.length < 12) return 0
            var records = macAddress.split(":")
            // The minor ID uses the fourth octet as high byte and the third as low byte.
            var minor = Integer.parseInt(records[3],16) * 256 + Integer.parseInt(records[2],16)
            return minor
        }
}
