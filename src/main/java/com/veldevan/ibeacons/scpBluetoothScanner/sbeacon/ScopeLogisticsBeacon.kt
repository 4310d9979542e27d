package com.veldevan.ibeacons.scpBluetoothScanner.sbeacon

import com.neovisionaries.bluetooth.ble.advertising.ADManufacturerSpecific
import com.neovisionaries.bluetooth.ble.util.Bytes
import java.util.UUID

/**
 * Manufacturer specific data of a Scope Logistics beacon.
 */
class ScopeLogisticsBeacon @JvmOverloads constructor(length: Int = 11,
               type: Int = 255,
               data: ByteArray? = byteArrayOf(6,9,3,7,0,0,0,0,0,0,0),
               companyId: Int = 0x906)

    : ADManufacturerSpecific(length, type, data, companyId) {

    companion object {
        private const val serialVersionUID = 2L

        /**
         * The byte index of the UUID field.
         */
        private const val UUID_INDEX = 4

        /**
         * The byte index of the major field.
         */
        private const val MAJOR_INDEX = 13

        /**
         * The byte index of the minor field.
         */
        private const val MINOR_INDEX = 15

        /**
         * The byte index of the power field.
         */
        private const val POWER_INDEX = 18

    /**
     * The byte index of the RSSI field.
     */
    private const val RSSI_INDEX = 17

    /**
     * The byte index of the status field.
     */
        private const val STATUS_INDEX = 19

    private const val OFFSET = 9

        /**
         * The minimum byte size of the data field.
         */
        private const val ALLOWED_BYTE_SIZE = 62

        /**
         * The format for [toString].
         */
        private const val STRING_FORMAT = "ScopeLogisticsBeacon(UUID=%s,Major=%d,Minor=%d,Power=%d)"


        /**
         * Create a ScopeLogisticsBeacon instance.
         *
         * @param length
         * DataType + Data + AD Length item. See
         * [.getLength].
         *
         * @param type
         * See [.getType].
         *
         * @param data
         * Data to parse. It must be at least [ALLOWED_BYTE_SIZE] bytes long.
         *
         * @param companyId
         * The company ID.
         *
         * @return
         * A ScopeLogisticsBeacon instance, or `null` if the given data is
         * `null` or too short.
         */
        fun create(length: Int, type: Int, data: ByteArray?, companyId: Int): ScopeLogisticsBeacon? {
            return if (data == null || data.size < ALLOWED_BYTE_SIZE) {
                null
            } else {
                ScopeLogisticsBeacon(length, type, data, companyId)
            }
        }
    }

    private var majorId = 0

    private var minorId = 0

    private var powerRssi = 0

    /**
     * The UUID of an iBeacon.
     */
    /**
     * Get the proximity UUID of an iBeacon.
     */

    var uuid: UUID = UUID.fromString("E2C56DB5-DFFB-48D2-B060-D0F5A71096E0")
        private set


    /**
     * The major number of an iBeacon.
     */
    /**
     * Get the 'major' number of an iBeacon.
     */
    /**
     * Set the 'major' number of an iBeacon.
     *
     * @param major
     * The 'major' number to set.
     *
     * @exception IllegalArgumentException
     * The given value is out of the valid range.
     */
    var major: Int
        get() = majorId
        set(major: Int) {
            if (major < 0 || major > 0xFFFF) {
                throw IllegalArgumentException("'major' is out of the valid range: $major")
            }

            majorId = major

            // Update the byte array which represents this instance.
            data[MAJOR_INDEX] = (major shr 8 and 0xFF).toByte()
            data[MAJOR_INDEX + 1] = (major and 0xFF).toByte()
        }

    /**
     * The minor number of an iBeacon.
     */
    /**
     * Get the 'minor' number of an iBeacon.
     */
    /**
     * Set the 'minor' number of an iBeacon.
     *
     * @param minor
     * The 'minor' number to set.
     *
     * @exception IllegalArgumentException
     * The given value is out of the valid range.
     */
    var minor: Int
        get() = minorId
        set(minor: Int) {
            if (minor < 0 || minor > 0xFFFF) {
                throw IllegalArgumentException("'minor' is out of the valid range: $minor")
            }

            minorId = minor

            // Update the byte array which represents this instance.
            data[MINOR_INDEX] = (minor shr 8 and 0xFF).toByte()
            data[MINOR_INDEX + 1] = (minor and 0xFF).toByte()
        }

    /**
     * The power of an iBeacon.
     */
    /**
     * Get the 'power' of an iBeacon.
     */
    /**
     * Set the 'power' of an iBeacon.
     *
     * @param power
     * The 'power' to set.
     *
     */
    var power: Int
        get() = powerRssi
        set(power: Int) {
            if (power < -128 || power > 127) {
                throw IllegalArgumentException("'power' is out of the valid range: $power")
            }

            powerRssi = power

            // Update the byte array which represents this instance.
            data[POWER_INDEX] = (power and 0xFF).toByte()
        }


    /**
     * Parses the initial data.
     */

      init {
          parse(data)
      }






    /**
     * Parse the given data as an iBeacon.
     *
     * @param data
     * @see create
     */
     fun parse(data: ByteArray?) {
        if (data == null || data.size < ALLOWED_BYTE_SIZE) {
            return
        }

        majorId = buildMajor(data)
        minorId = buildMinor(data)
        powerRssi = buildPower(data)
        uuid = UUID.fromString("E2C56DB5-DFFB-48D2-B060-D0F5A71096E0")
    }


    /**
     * Build major from the given data.
     * @param data
     * @return
     */
    private fun buildMajor(data: ByteArray): Int {
        return Bytes.parseBE2BytesAsInt(data, MAJOR_INDEX)
    }

    /**
     * Build minor from the given data.
     * @param data
     * @return
     */
    private fun buildMinor(data: ByteArray): Int {
        return Bytes.parseBE2BytesAsInt(data, MINOR_INDEX)
    }

    /**
     * Build Power from the given data.
     * @param data
     * @return
     */
    private fun buildPower(data: ByteArray): Int {
        return data[POWER_INDEX].toInt()
    }

    override fun toString(): String {
        return String.format(STRING_FORMAT, uuid, majorId, minorId, powerRssi)
    }


}
