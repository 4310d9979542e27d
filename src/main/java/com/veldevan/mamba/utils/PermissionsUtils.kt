/*
 * Checks whether the app holds both runtime Bluetooth permissions, scan and connect, through one
 * Context extension that combines two private checks.
 */
package com.veldevan.mamba.utils

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat

object PermissionsUtils {

    fun Context.isBluetoothPermissionsEnabled(): Boolean {
        val bluetoothScanPermissionAllowed = isBluetoothScanPermissionAllowed(this)
        val bluetoothConnectPermissionAllowed = isBluetoothConnectPermissionAllowed(this)
        // True only when each permission is granted, or when the device runs below Android 12,
        // where both checks pass.
        return bluetoothScanPermissionAllowed && bluetoothConnectPermissionAllowed
    }

    private fun isBluetoothScanPermissionAllowed(context: Context): Boolean {
        // BLUETOOTH_SCAN and BLUETOOTH_CONNECT exist only from API 31 (Android 12), so older
        // devices need no runtime grant.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.BLUETOOTH_SCAN
            ) == PackageManager.PERMISSION_GRANTED
        } else true
    }

    private fun isBluetoothConnectPermissionAllowed(context: Context): Boolean {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.BLUETOOTH_CONNECT
            ) == PackageManager.PERMISSION_GRANTED
        } else true
    }

}
