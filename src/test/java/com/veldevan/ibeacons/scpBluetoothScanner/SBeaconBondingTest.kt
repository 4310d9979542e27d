package com.veldevan.ibeacons.scpBluetoothScanner

import android.app.NotificationManager
import android.bluetooth.BluetoothDevice
import android.content.Intent
import androidx.core.app.NotificationCompat
import com.veldevan.ibeacons.R
import com.veldevan.ibeacons.scpBluetoothScanner.ui.BondingCallActivity
import com.veldevan.mamba.AppHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** A connected sBeacon asks for bonding: PIN as a notification in the background, on screen in the foreground;
 * the screen closes with the bond. */
@RunWith(RobolectricTestRunner::class)
class SBeaconBondingTest {

    @Test
    fun bondingPinIsNotifiedInTheBackgroundAndShownInTheForeground() {
        AppHost.installProviders()   // as Android: the process lifecycle starts with the app, no screen yet
        val link = SBeaconLink()
        shadowOf(link.device).setCreatedBond(true)
        link.open()

        // background: only the notification, with the PIN
        val notification = shadowOf(AppHost.app.getSystemService(NotificationManager::class.java)).getNotification(10101)!!
        assertEquals(AppHost.app.getString(R.string.bonding_notification_message, "785173"), notification.extras.getString(NotificationCompat.EXTRA_TEXT))
        assertNull(shadowOf(AppHost.app).nextStartedActivity)

        // the person opens it: the PIN on screen, bonding starts, and Android's PIN request is answered with it
        assertEquals(BluetoothDevice.BOND_NONE, link.device.bondState)
        val screen = AppHost.launch(shadowOf(notification.fullScreenIntent).savedIntent)
        assertTrue(screen is BondingCallActivity)
        assertTrue(AppHost.visibleTexts(screen).contains(AppHost.app.getString(R.string.bonding_notification_message, "785173")))
        assertTrue(link.device.bondState != BluetoothDevice.BOND_NONE)
        AppHost.app.sendOrderedBroadcast(Intent(BluetoothDevice.ACTION_PAIRING_REQUEST)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, link.device)
                .putExtra(BluetoothDevice.EXTRA_PAIRING_VARIANT, BluetoothDevice.PAIRING_VARIANT_PIN), null)
        AppHost.idleUntil(300)
        assertEquals("785173", String(shadowOf(link.device).pin))

        // foreground (a screen of the app is started): the next bond request opens the PIN screen itself
        link.manager.runAutoConnectionTask()
        val shown = shadowOf(AppHost.app).nextStartedActivity
        assertEquals(BondingCallActivity::class.java.name, shown.component!!.className)
        assertEquals("785173", shown.getStringExtra(BondingCallActivity.EXTRA_PIN_CODE))

        // Android reports the bond: the PIN screen closes, the notification says so
        AppHost.app.sendBroadcast(Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED).putExtra(BluetoothDevice.EXTRA_DEVICE, link.device)
                .putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_BONDED)
                .putExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, BluetoothDevice.BOND_BONDING))
        assertTrue(AppHost.idleUntil(3_000) { screen.isFinishing })
        val done = shadowOf(AppHost.app.getSystemService(NotificationManager::class.java)).getNotification(10101)!!
        assertEquals(AppHost.app.getString(R.string.bonding_success_title), done.extras.getString(NotificationCompat.EXTRA_TITLE))
    }
}
