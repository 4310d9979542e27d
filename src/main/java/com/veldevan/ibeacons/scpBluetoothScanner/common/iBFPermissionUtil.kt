/*
 * Works out which runtime permissions the Bluetooth scanner needs on the running Android version
 * and which of them the app still lacks. bluetoothScannerPermissionsGranted logs each missing
 * permission and is true only when none are missing.
 */
package com.veldevan.ibeacons.scpBluetoothScanner.common

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat
import timber.log.Timber

object iBFPermissionUtil {

    fun bluetoothScannerPermissionsGranted(context: Context) =
        getNotGrantedBluetoothScannerPermissions(context).apply {
            Timber.i("iBF bluetoothScannerPermissionsGranted: ${this.isEmpty()}")
            for (perm in this) {
                Timber.i("iBF permission not granted: $perm")
            }
        }.isEmpty()

    /**
     * On API 31 and up the list is scan, connect and fine location. On 29 and 30 it is fine and
     * background location, and below 29 it is fine location alone.
     */
    fun getAllMandatoryBluetoothScannerPermissions(): List<String> =
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            arrayListOf(
                Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_FINE_LOCATION
            )
        } else if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            arrayListOf(
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION
            )
        } else {
            arrayListOf(Manifest.permission.ACCESS_FINE_LOCATION)
        }

    fun getNotGrantedBluetoothScannerPermissions(context: Context) =
        getAllMandatoryBluetoothScannerPermissions().filter {
            // Keeps the input order, and the result is empty when everything is granted.
            ContextCompat.checkSelfPermission(context, it) != PackageManager.PERMISSION_GRANTED
        }

}
