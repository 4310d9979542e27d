/*
 * UUID strings and command byte payloads used by CommandUtils; each array is shared by every
 * write, so never modify it.
 */
package com.veldevan.ibeacons.scpBluetoothScanner.common

val CHARACTERISTIC_FIRMWARE_DATE = "00002a26-0000-1000-8000-00805f9b34fb"
val SERVICE_DEVICE_INFO = "0000180a-0000-1000-8000-00805f9b34fb"
val SERVICE_OBC_UUID = "d65eb390-9cef-4d47-983e-ae0acb98d73c"

val COMMAND_ACTIVATE_DFU_MODE = byteArrayOf(0xFD.toByte(), 0x72, 0x33)
val COMMAND_REQUEST_TRIP_INFORMATION = byteArrayOf(0x10, 0x00)
