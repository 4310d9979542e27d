package com.veldevan.ibeacons.scpBluetoothScanner

import android.Manifest
import android.app.NotificationManager
import android.bluetooth.BluetoothAdapter
import android.content.Intent
import android.location.LocationManager
import android.os.Looper
import com.veldevan.mamba.AppHost
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * The scanner service tells the person what it lacks (notifications 111 Bluetooth off, 112 location
 * permission, 113 location off, 114 scan permission, 115 connect permission) and takes them back once given.
 */
@RunWith(RobolectricTestRunner::class)
class ScannerRequirementsTest {

    private fun shown() = AppHost.app.getSystemService(NotificationManager::class.java).activeNotifications
            .map { it.id }.filter { it in 111..115 }.sorted()

    private fun idle(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    @Test
    fun missingRequirementsAreNotifiedAndClearedWhenGiven() {
        val adapter = BluetoothAdapter.getDefaultAdapter()
        val location = AppHost.app.getSystemService(LocationManager::class.java)
        shadowOf(adapter).setEnabled(false)
        shadowOf(location).setLocationEnabled(false)
        Robolectric.buildService(SCPBluetoothScannerService::class.java).create().startCommand(0, 1)
        idle(1)
        assertEquals(listOf(111, 112, 113, 114), shown())

        // scanning allowed, connecting not: the next check (every 30 s) takes back the scan reminder and asks for the other one
        shadowOf(AppHost.app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN)
        idle(30)
        assertEquals(listOf(111, 112, 113, 115), shown())

        shadowOf(AppHost.app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        shadowOf(adapter).setEnabled(true)
        AppHost.app.sendBroadcast(Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_TURNING_ON))
        shadowOf(location).setLocationEnabled(true)
        AppHost.app.sendBroadcast(Intent(LocationManager.PROVIDERS_CHANGED_ACTION))
        idle(31)
        assertEquals(emptyList<Int>(), shown())
    }
}
