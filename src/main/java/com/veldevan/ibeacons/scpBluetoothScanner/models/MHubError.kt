/*
 * Pairs an error kind with its Bluetooth peripheral, which may be null.
 */
package com.veldevan.ibeacons.scpBluetoothScanner.models

import com.welie.blessed.BluetoothPeripheral

class MHubError(val peripheral: BluetoothPeripheral?, val error: MHubErrorType)
