package com.veldevan.mhub.utils

import android.content.Context
import com.veldevan.ibeacons.scpBluetoothScanner.common.iBFPermissionUtil

object PermissionUtil {

    /**
     * The beacon scanner's mandatory permissions (see iBFPermissionUtil) are all granted.
     */
    fun allMandatoryBluetoothScannerPermissionsGranted(context: Context): Boolean =
        iBFPermissionUtil.bluetoothScannerPermissionsGranted(context)
}
