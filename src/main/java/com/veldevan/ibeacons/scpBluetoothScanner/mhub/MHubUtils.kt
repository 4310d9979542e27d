/*
 * Helpers for mHub processes and the byte messages they exchange. The two firmware checks read
 * lastFirmwareUpdate as epoch milliseconds in the default time zone. Incoming messages are
 * classified by their first byte, 0x02 for a unit id and 0x01 for an mProfiler id, and then
 * decoded into strings.
 */
package com.veldevan.ibeacons.scpBluetoothScanner.mhub

import com.veldevan.ibeacons.scpBluetoothScanner.models.MHubProcess
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Calendar
import java.util.Date
import timber.log.Timber

object MHubUtils {

    /**
     * True when lastFirmwareUpdate is 0 or falls in calendar year 2019; any other timestamp gives
     * false.
     */
    fun verifyIfMandatoryFirmwareUpdateNeededBeforeBonding(process: MHubProcess): Boolean {
        // An mHub that has never been updated always needs the mandatory update
        val mandatoryFirmwareUpdateCompleted = process.lastFirmwareUpdate == 0L
                || Calendar.getInstance().let {
            it.time = Date(process.lastFirmwareUpdate)
            it.get(Calendar.YEAR) == 2019
        }
        Timber.i(
            "verifyIfMandatoryFirmwareUpdateNeededBeforeBonding: $mandatoryFirmwareUpdateCompleted, " +
                    "mhub: ${process.peripheralAddress}, lastUpdate: ${process.lastFirmwareUpdate}"
        )
        return mandatoryFirmwareUpdateCompleted
    }

    fun verifyIfMandatoryFirmwareUpdateNeededAfterConnected(process: MHubProcess): Boolean {
        // Unlike the check before bonding, a zero timestamp gives false here, so only a 2019
        // timestamp gives true.
        val firmwareUpdateRequired = process.lastFirmwareUpdate != 0L
                && Calendar.getInstance().let {
            it.time = Date(process.lastFirmwareUpdate)
            it.get(Calendar.YEAR) == 2019
        }
        Timber.i(
            "verifyIfMandatoryFirmwareUpdateNeededAfterConnected: $firmwareUpdateRequired, " +
                    "mhub: ${process.peripheralAddress}, lastUpdate: ${process.lastFirmwareUpdate}"
        )
        return firmwareUpdateRequired
    }

    //region UnitId & mProfilerId
    const val LONG_MESSAGE_BYTE_LIMIT = 244

    private const val MHUB_UNIT_ID_BYTE = 0x02
    private const val MHUB_MPROFILER_ID_BYTE = 0x01

    fun receivedMessageContainsUnitId(data: ByteArray) = data.isNotEmpty() && data[0] == MHUB_UNIT_ID_BYTE.toByte()
    fun receivedMessageContainsMProfilerId(data: ByteArray) = data.isNotEmpty() && data[0] == MHUB_MPROFILER_ID_BYTE.toByte()

    /**
     * Both validators are true only when the string has at least one non-whitespace character.
     */
    fun isUnitIdValid(unitId: String) = unitId.isNotBlank() && unitId.isNotEmpty()
    fun isMProfilerIdValid(mprofilerId: String) = mprofilerId.isNotEmpty() && mprofilerId.isNotBlank()

    /**
     * Expects non-empty data and, after a 0x02 marker, at least five more bytes, since exactly
     * five are read and any further bytes are ignored. Any other marker returns an empty string.
     * Example: 02 0A FF 00 10 3C gives "0AFF00103C".
     */
    fun retrieveUnitId(data: ByteArray): String {
        var result = ""
        if (data[0] == MHUB_UNIT_ID_BYTE.toByte()) {
            val unitIdByteArray = arrayOfNulls<Byte>(data.size - 1)
            for (i in 1 until data.size) {
                unitIdByteArray[i - 1] = data[i]
            }
            val byteBuffer: ByteBuffer =
                ByteBuffer.wrap(unitIdByteArray.requireNoNulls().toByteArray())
            byteBuffer.order(ByteOrder.LITTLE_ENDIAN)
            result = String.format(
                "%02X%02X%02X%02X%02X",
                byteBuffer.byte,
                byteBuffer.byte,
                byteBuffer.byte,
                byteBuffer.byte,
                byteBuffer.byte
            )
        }
        return result
    }

    /**
     * Collects the bytes after a 0x01 marker up to the first 0x00 or the end, one char per byte,
     * so 01 41 42 00 43 gives "AB". Empty data throws, and any other marker gives an empty string.
     */
    fun retrieveMProfilerId(data: ByteArray): String {
        val builder = StringBuilder()
        if (data[0] == MHUB_MPROFILER_ID_BYTE.toByte()) {
            val unitIdByteArray = arrayOfNulls<Byte>(data.size - 1)
            var index = 0
            for (i in 1 until data.size) {
                if (data[i] == 0x00.toByte()) {
                    break
                }
                unitIdByteArray[index] = data[i]
                builder.append(data[i].toChar())
                index += 1
            }
        }
        return builder.toString()
    }

    // Reads the next byte as an unsigned value
    private val ByteBuffer.byte: Int
        get() {
            // A byte of 0xFF is read here as -1 and returned as 255.
            val b = this.get().toInt()
            return (if (b < 0) b + 256 else b) and 0xFF
        }
    //endregion

    fun isLongMessage(dataSize: Int): Boolean {
        return dataSize >= LONG_MESSAGE_BYTE_LIMIT
    }
}
