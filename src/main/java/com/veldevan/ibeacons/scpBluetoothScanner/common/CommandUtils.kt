/*
 * Sends single GATT reads and writes to a connected peripheral through the blessed library. Each
 * method looks up a characteristic by service and characteristic UUID, and does nothing when that
 * lookup returns null, so a missing service or characteristic fails silently. Most methods share
 * one command characteristic, 10d10004 under service 10d15a74: writes send a command and reads
 * fetch its reply. No method returns data; values arrive later through the peripheral's callback.
 */
package com.veldevan.ibeacons.scpBluetoothScanner.common

import com.veldevan.ibeacons.scpBluetoothScanner.sbeacon.S_BEACON_COMMAND_CLEAR_BONDING
import com.veldevan.ibeacons.scpBluetoothScanner.sbeacon.S_BEACON_COMMAND_INCREASE_INCIDENTS
import com.veldevan.ibeacons.scpBluetoothScanner.sbeacon.S_BEACON_COMMAND_READ_INCIDENTS
import com.welie.blessed.BluetoothPeripheral
import com.welie.blessed.WriteType
import java.util.UUID

object CommandUtils {

    fun clearDeviceBondingInformation(peripheral: BluetoothPeripheral) {
        peripheral.getCharacteristic(UUID.fromString("10d15a74-03b4-3586-42c3-3639955b9c3b"), UUID.fromString("10d10004-03b4-3586-42c3-3639955b9c3b"))?.let {
            // Writes to the same command characteristic as the trip and incident methods; only the
            // payload differs.
            peripheral.writeCharacteristic(it, S_BEACON_COMMAND_CLEAR_BONDING, WriteType.WITH_RESPONSE)
        }
    }

    fun activateMHubFirmwareMode(peripheral: BluetoothPeripheral) {
        // The characteristic here is under SERVICE_OBC_UUID, but the payload is the same
        // COMMAND_ACTIVATE_DFU_MODE bytes that the sBeacon variant below writes to the command
        // characteristic.
        peripheral.getCharacteristic(UUID.fromString(SERVICE_OBC_UUID), UUID.fromString("9d520002-7e30-4988-8ba1-bd5fd1f3f6e0"))
            ?.let {
                peripheral.writeCharacteristic(it, COMMAND_ACTIVATE_DFU_MODE, WriteType.WITH_RESPONSE)
            }
    }

    fun activateSBeaconFirmwareMode(peripheral: BluetoothPeripheral) {
        peripheral.getCharacteristic(UUID.fromString("10d15a74-03b4-3586-42c3-3639955b9c3b"), UUID.fromString("10d10004-03b4-3586-42c3-3639955b9c3b"))?.let {
            peripheral.writeCharacteristic(it, COMMAND_ACTIVATE_DFU_MODE, WriteType.WITH_RESPONSE)
        }
    }

    fun readDeviceFirmwareDate(peripheral: BluetoothPeripheral) {
        peripheral.getCharacteristic(UUID.fromString(SERVICE_DEVICE_INFO), UUID.fromString(CHARACTERISTIC_FIRMWARE_DATE))?.let {
            peripheral.readCharacteristic(it)
        }
    }

    fun readDeviceTimestamp(peripheral: BluetoothPeripheral) {
        // Reads 10d10003, the only characteristic in this service besides the command
        // characteristic that these helpers touch.
        peripheral.getCharacteristic(UUID.fromString("10d15a74-03b4-3586-42c3-3639955b9c3b"), UUID.fromString("10d10003-03b4-3586-42c3-3639955b9c3b"))?.let {
            peripheral.readCharacteristic(it)
        }
    }

    fun requestTripInformationCount(peripheral: BluetoothPeripheral) {
        peripheral.getCharacteristic(UUID.fromString("10d15a74-03b4-3586-42c3-3639955b9c3b"), UUID.fromString("10d10004-03b4-3586-42c3-3639955b9c3b"))?.let {
            // Only sends the request; the count itself has to be fetched with
            // readTripInformationCount or come in as a notification.
            peripheral.writeCharacteristic(it, COMMAND_REQUEST_TRIP_INFORMATION, WriteType.WITH_RESPONSE)
        }
    }

    fun readTripInformationCount(peripheral: BluetoothPeripheral) {
        peripheral.getCharacteristic(UUID.fromString("10d15a74-03b4-3586-42c3-3639955b9c3b"), UUID.fromString("10d10004-03b4-3586-42c3-3639955b9c3b"))?.let {
            // Reads the current value once, then turns on notifications so later values on the
            // command characteristic are pushed without further reads.
            peripheral.readCharacteristic(it)
            peripheral.setNotify(it, true)
        }
    }

    fun requestTripIncidents(peripheral: BluetoothPeripheral) {
        peripheral.getCharacteristic(UUID.fromString("10d15a74-03b4-3586-42c3-3639955b9c3b"), UUID.fromString("10d10004-03b4-3586-42c3-3639955b9c3b"))?.let {
            peripheral.writeCharacteristic(it, S_BEACON_COMMAND_READ_INCIDENTS, WriteType.WITH_RESPONSE)
        }
    }

    fun triggerIncidentEvent(peripheral: BluetoothPeripheral) {
        peripheral.getCharacteristic(UUID.fromString("10d15a74-03b4-3586-42c3-3639955b9c3b"), UUID.fromString("10d10004-03b4-3586-42c3-3639955b9c3b"))?.let {
            // Every write here uses WITH_RESPONSE, so the peripheral acknowledges each command
            // before the write completes.
            peripheral.writeCharacteristic(it, S_BEACON_COMMAND_INCREASE_INCIDENTS, WriteType.WITH_RESPONSE)
        }
    }
}
