/*
 * Runs the firmware update as a DfuBaseService. Its companion holds a running flag and the
 * controller returned at start. start sets the flag, builds an initiator from the peripheral's
 * address, name and zip Uri, and launches this service. abort goes through the stored controller.
 * onDestroy clears the flag so a later start can run. Notification taps open NotificationActivity.
 */
package com.veldevan.ibeacons.dfu

import android.app.Activity
import android.content.Context
import android.net.Uri
import android.os.Build
import com.welie.blessed.BluetoothPeripheral
import no.nordicsemi.android.dfu.DfuBaseService
import no.nordicsemi.android.dfu.DfuServiceController
import no.nordicsemi.android.dfu.DfuServiceInitiator

class DfuService : DfuBaseService() {
    override fun getNotificationTarget(): Class<out Activity?> {
        return NotificationActivity::class.java
    }

    override fun onDestroy() {
        serviceStarted = false
        super.onDestroy()
    }

    override fun isDebug(): Boolean {
        return true
    }

    companion object {
        private var controller: DfuServiceController? = null
        /**
         * Set in start before launch and cleared only in onDestroy. DfuActivity reads it to choose
         * between abort and closing directly.
         */
        var serviceStarted = false

        fun start(context: Context, device: BluetoothPeripheral, fileStreamUri: Uri) {
            // A second start while a run is active returns without doing anything.
            if (serviceStarted) {
                return
            } else {
                serviceStarted = true
            }

            val dfuServiceInitiator = getDfuServiceInitiator(device, fileStreamUri)

            // Notification channels exist only from Android 8, so the channel is created only
            // there.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                DfuServiceInitiator.createDfuNotificationChannel(context)
            }

            controller = dfuServiceInitiator.start(context, DfuService::class.java)
        }

        /**
         * Does nothing before any start, when no controller exists.
         */
        fun abort() {
            if (controller != null) {
                controller!!.abort()
            }
        }

        private fun getDfuServiceInitiator(device: BluetoothPeripheral, fileStreamUri: Uri): DfuServiceInitiator {
            // The target is chosen by Bluetooth address, and the firmware is read from the zip at
            // the given Uri.
            return DfuServiceInitiator(device.address)
                    .setDeviceName(device.name)
                    .setPrepareDataObjectDelay(500)
                    .setZip(fileStreamUri, null)
        }
    }
}
