/*
 * Plain unit checks, run without Robolectric, of the byte and string rules in SCPBeaconUtils,
 * MHubUtils and AccessoryBeacon.
 */
package com.veldevan.ibeacons.scpBluetoothScanner

import com.veldevan.common.models.AccessoryBeacon
import com.veldevan.common.models.TripStatus
import com.veldevan.ibeacons.scpBluetoothScanner.mhub.MHubUtils
import com.veldevan.ibeacons.scpBluetoothScanner.sbeacon.SCPBeaconUtils
import org.junit.Assert.assertEquals
import org.junit.Test

/** The rules the beacon jobs rest on: bonding PIN, trip status byte, mHub id packets, accessory ids from the MAC. */
class BeaconRulesTest {

    @Test
    fun bondingPinIsTheLastSixDecimalDigitsOfTheMacsLow32Bits() {
        // 0x22334455 = 573785173
        assertEquals("785173", SCPBeaconUtils.getBeaconBondingPin("C0:11:22:33:44:55"))
    }

    @Test
    fun tripStatusComesFromTheLowNibbleAndIgnoresTheIncidentFlag() {
        // 0x42 has low nibble 2, giving ACTIVE, and its 0x40 bit is dropped; low nibbles 7 and 0xA
        // both fall to UNKNOWN.
        assertEquals(TripStatus.ACTIVE, SCPBeaconUtils.getTripStatus(0x42))
        assertEquals(TripStatus.TIMEOUT, SCPBeaconUtils.getTripStatus(0x04))
        assertEquals(TripStatus.UNKNOWN, SCPBeaconUtils.getTripStatus(0x07))
        assertEquals(TripStatus.UNKNOWN, SCPBeaconUtils.getTripStatus(0x0A))
    }

    @Test
    fun mHubIdPacketsAreReadByTheirLeadingByte() {
        val unit = byteArrayOf(0x02, 0x0A, 0x0B, 0x0C, 0x0D, 0x0E)
        // Leading byte 0x02 marks a unit id, whose other bytes come back as upper-case hex;
        // reading it as a profiler id gives "".
        assertEquals("0A0B0C0D0E", MHubUtils.retrieveUnitId(unit))
        // Leading byte 0x01 marks a profiler id, read as text up to the zero byte, so the trailing
        // junk is cut off.
        val profiler = byteArrayOf(0x01) + "MP-1".toByteArray() + 0.toByte() + "junk".toByteArray()
        assertEquals("MP-1", MHubUtils.retrieveMProfilerId(profiler))
        assertEquals("", MHubUtils.retrieveMProfilerId(unit))
    }

    @Test
    fun accessoryBeaconIdsFallBackToTheMacBytes() {
        val beacon = AccessoryBeacon("C0:11:22:33:0A:01")
        // 266 is 0x010A: the last MAC byte is the high byte and the fifth the low one. The minor
        // id likewise takes 0x33 high and 0x22 low.
        assertEquals(266, beacon.majorId)
        assertEquals(256 * 0x33 + 0x22, beacon.minorId)
        beacon.majorId = 7
        assertEquals(7, beacon.majorId)
    }
}
