package com.veldevan.ibeacons.scpBluetoothScanner.sbeacon

import com.neovisionaries.bluetooth.ble.advertising.ADManufacturerSpecific
import com.neovisionaries.bluetooth.ble.advertising.ADStructure
import com.veldevan.common.models.TripStatus

object SCPBeaconUtils {
    /********
     * Returns the 6 digital password which is used for uBeacon-Dongle bonding purpose.
     * It extracts the last 8 digits of the MAC Address and converts it from hexadecimal
     * to decimal. The last six digits are taken for the final PIN to be used.
     * @param peripheralAddress The bluetooth mac address of the Beacon
     * @return A String of 6 numbers which is the bonding pin for the Beacon
     */
     fun getBeaconBondingPin(peripheralAddress : String) : String {
        val splitAddress = peripheralAddress.replace(":", "")
        val numIntegerRadix = 16
        // Hex parse method returns a long.
        val decimalInteger =
            java.lang.Long.parseLong(splitAddress.substring(4), numIntegerRadix) and 0xFFFFFFFFL
        val fullBondingPin = String.format("%d", decimalInteger)
        return fullBondingPin.substring(fullBondingPin.length - 6)
    }

    /********
     * Converts the byte array to hex decimal string.
     *
     * @param bytes The bytes to be converted
     * @return A string which the data converted into string
     */
     fun byteArrayToHex(bytes: ByteArray): String {
        val sb = StringBuilder(bytes.size * 2)
        for (i in bytes.indices) {
            if (sb.isNotEmpty()) sb.append(':')
            val formatted = String.format("%02x",  bytes[i])
            sb.append(formatted)
        }
        return sb.toString()
    }

    /********
     * Maps the second hex digit of the given byte to a [TripStatus].
     */
    fun getTripStatus(data: Byte) : TripStatus {
        var inValue = String.format("%02x", data)
        val length = inValue.length / 2
        val first = inValue.substring(0, length)
        val second = inValue.substring(length)
        inValue = second
        val status = try {
            when (Integer.parseInt(inValue)) {
                0 -> TripStatus.IDLE
                1 -> TripStatus.START
                2 -> TripStatus.ACTIVE
                3 -> TripStatus.END
                4 -> TripStatus.TIMEOUT
                else -> TripStatus.UNKNOWN
            }
        } catch (ex: java.lang.NumberFormatException) {
            System.err.println("Unable to convert input string :$inValue to int")
            TripStatus.UNKNOWN
        }

        return status

    }
    fun getTripInformation(value: ByteArray, bytePosition: Int) : Int {
        if (value.size == S_BEACON_TRIP_INFORMATION_MESSAGE_LENGTH && bytePosition < S_BEACON_TRIP_INFORMATION_MESSAGE_LENGTH) {
            // Validations have been performed above
            return value[bytePosition].toInt()
        }
        return 0
    }

    fun toUBeacon(address: String): UBeacon {
        return UBeacon(address)
    }


    fun isScopeLogisticsBeacon(structure: ADStructure): Boolean {
        return when (structure) {
            is ADManufacturerSpecific -> structure.companyId == 0x906
            else -> false
        }
    }
}
