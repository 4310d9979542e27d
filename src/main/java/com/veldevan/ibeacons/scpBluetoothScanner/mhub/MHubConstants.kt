/*
 * Keys for the broadcast that asks for a BLE connection to an mHub, plus the mHub's GATT
 * identifiers. Only the socket service is a parsed UUID; the characteristic identifiers stay plain
 * strings.
 */
package com.veldevan.ibeacons.scpBluetoothScanner.mhub

import java.util.UUID

const val MHUB_BROADCAST_ACTION_REQUEST_BLE_CONNECTION = "MHUB_BROADCAST_ACTION_REQUEST_BLE_CONNECTION"
const val MHUB_ADDRESS_EXTRA_KEY = "MHUB_ADDRESS_EXTRA_KEY"

const val MHUB_CHARACTERISTIC_DFU_MODE_TRANSMIT = "9d520002-7e30-4988-8ba1-bd5fd1f3f6e0"
const val MHUB_CHARACTERISTIC_DETAILED_INFO_RECEIVE = "9d520003-7e30-4988-8ba1-bd5fd1f3f6e0"

val MHUB_SERVICE_SOCKET_UUID = UUID.fromString("e3f00001-e27e-11e8-9f32-f2801f1b9fd1")
const val MHUB_CHARACTERISTIC_SOCKET_TRANSMIT = "e3f00002-e27e-11e8-9f32-f2801f1b9fd1"
const val MHUB_CHARACTERISTIC_SOCKET_RECEIVE = "e3f00003-e27e-11e8-9f32-f2801f1b9fd1"
