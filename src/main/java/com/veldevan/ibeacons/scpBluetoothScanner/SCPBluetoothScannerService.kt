package com.veldevan.ibeacons.scpBluetoothScanner

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.IBinder
import android.os.Looper

import androidx.core.content.ContextCompat

import com.veldevan.common.utils.NotificationUtil
import com.veldevan.ibeacons.R
import com.veldevan.ibeacons.util.iBFPrefUtil

import java.util.concurrent.TimeUnit

import timber.log.Timber

/**
 * Foreground service that owns SCPBluetoothScannerManager while the Bluetooth scanner is in use.
 * It scans, and every PERIODIC_TASK_INTERVAL connects known devices, reports the in-range status
 * and, when a firmware file is set, starts the firmware update once. Stopping it destroys the
 * manager.
 */
class SCPBluetoothScannerService : Service() {

    companion object {
        private const val FOREGROUND_NOTIFICATION_ID = 10102
        private val PERIODIC_TASK_INTERVAL = TimeUnit.SECONDS.toMillis(30)

        fun startSCPBluetoothScannerService(context: Context) {
            Timber.i("Starting SCPBluetoothScannerService")
            ContextCompat.startForegroundService(context, Intent(context, SCPBluetoothScannerService::class.java))
        }

        fun stopSCPBluetoothScannerService(context: Context) {
            Timber.i("Stopping SCPBluetoothScannerService")
            context.stopService(Intent(context, SCPBluetoothScannerService::class.java))
        }
    }

    /**
     * The manager's Handlers bind to the constructing thread, so it is built here on the main
     * thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    private var scannerManager: SCPBluetoothScannerManager? = null
    private var firmwareUpdateStarted = false

    private val periodicTask = object : Runnable {
        override fun run() {
            scannerManager?.let {
                if (it.managersRequiresScanning()) it.start() else it.startQuickScan()
                it.runAutoConnectionTask()
                it.runPeriodicInRangeStatusUpdates()
                runFirmwareUpdateCheck(it)
            }
            handler.postDelayed(this, PERIODIC_TASK_INTERVAL)
        }
    }

    override fun onCreate() {
        super.onCreate()
        Timber.i("SCPBluetoothScannerService created")
        startForeground(FOREGROUND_NOTIFICATION_ID, NotificationUtil(this).getNotification(
            getString(R.string.foreground_notification_title), "", R.drawable.ic_notification
        ).setAutoCancel(false).setOngoing(true).build())
        scannerManager = SCPBluetoothScannerManager.createInstance(applicationContext)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A repeated start runs the task at once and restarts the period.
        handler.removeCallbacks(periodicTask)
        handler.post(periodicTask)
        return START_STICKY
    }

    override fun onDestroy() {
        Timber.i("SCPBluetoothScannerService destroyed")
        handler.removeCallbacks(periodicTask)
        scannerManager?.destroy()
        scannerManager = null
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    /**
     * The update starts once per service run, as soon as a manager reports it in progress.
     */
    private fun runFirmwareUpdateCheck(manager: SCPBluetoothScannerManager) {
        if (firmwareUpdateStarted || iBFPrefUtil.getInstance(this).firmwareFileUriString.isBlank()) {
            return
        }
        if (manager.scanningManagers.none { it.isFirmwareUpdateInProgress() }) {
            manager.runFirmwareUpdate()
        }
        firmwareUpdateStarted = manager.scanningManagers.any { it.isFirmwareUpdateInProgress() }
    }
}
