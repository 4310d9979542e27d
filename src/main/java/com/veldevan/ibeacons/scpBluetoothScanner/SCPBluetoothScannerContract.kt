/*
 * Callbacks a Bluetooth device manager implements so one scanner manager can drive it: its setup
 * and teardown, scan start, stop and failure, each discovered peripheral, and the steps of a
 * firmware update.
 */
package com.veldevan.ibeacons.scpBluetoothScanner

import android.bluetooth.le.ScanResult

import com.welie.blessed.BluetoothPeripheral
import com.welie.blessed.ScanFailure

/**
 *
 * Contract between SCPBluetoothScannerManager and the device managers it drives
 *
 */
interface SCPBluetoothScannerContract {
    fun initialize()
    fun currentlyRequiresScanning(): Boolean
    fun quickScan()
    fun onScannerStarted()
    fun onScannerStopped()
    fun onScannerFailed(scanFailure: ScanFailure)
    fun logout()
    fun startFirmwareUpdate()
    fun onSCPPeripheralDiscovered(peripheral: BluetoothPeripheral, scanResult: ScanResult)
    fun onClose()
    fun retrieveCharacteristics(peripheral: BluetoothPeripheral)
    /**
     * Looks the firmware date up by peripheral address rather than by peripheral object.
     */
    fun retrieveDeviceFirmwareDate(peripheralAddress: String): Long
    fun onFirmwareUpdate()
    fun onFirmwareUpdateFinished()
    fun isFirmwareUpdateInProgress(): Boolean
}
