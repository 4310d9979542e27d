/*
 * Screen for a firmware update run by DfuService. onCreate registers a progress listener, and
 * onDestroy unregisters it. The listener shows the percentage in a text view and a 0–100 progress
 * bar. Completion, abort and error all end in onCompleted. On success it updates the beacon's
 * firmware info. In every case it passes the result to the scanner manager and closes the screen.
 * The cancel button either aborts the running service or goes straight to onCompleted(false).
 */
package com.veldevan.ibeacons.dfu

import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.veldevan.ibeacons.R
import com.veldevan.ibeacons.SCPBeaconManager
import com.veldevan.ibeacons.scpBluetoothScanner.SCPBluetoothScannerManager
import es.dmoral.toasty.Toasty
import no.nordicsemi.android.dfu.DfuProgressListener
import no.nordicsemi.android.dfu.DfuProgressListenerAdapter
import no.nordicsemi.android.dfu.DfuServiceListenerHelper
import timber.log.Timber

class DfuActivity: AppCompatActivity() {
    /**
     * Set only in onDfuCompleted. After an abort, error or early cancel it is still "", and then
     * serves only the log line.
     */
    private var peripheralAddress: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_dfu)
        setBlackStatusBar()
        hideActionBar()
        supportActionBar?.setDisplayShowTitleEnabled(false)
        // Registered before any progress can arrive, and removed in onDestroy so the helper keeps
        // no reference to a finished activity.
        DfuServiceListenerHelper.registerProgressListener(this, dfuProgressListener)
        setClickListeners()
        setProgressBar()
    }

    override fun onDestroy() {
        super.onDestroy()
        DfuServiceListenerHelper.unregisterProgressListener(this, dfuProgressListener)
    }

    private fun setClickListeners() {
        findViewById<TextView>(R.id.cancelButton).setOnClickListener {
            // While the service runs, only the abort is requested and closing is left to the
            // listener callbacks. With no running service, the screen closes at once as
            // unsuccessful.
            if(DfuService.serviceStarted) {
                DfuService.abort()
            } else {
                onCompleted(false)
            }
        }
    }

    private fun setProgressBar() {
        // ProgressBar.min exists only from API 26. The 0–100 range matches the percent values
        // shown in onProgressChanged.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            findViewById<ProgressBar>(R.id.dfuProgressBar).min = 0
        }
        findViewById<ProgressBar>(R.id.dfuProgressBar).max = 100
    }

    private fun hideActionBar() {
        val decorView = window.decorView
        decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_FULLSCREEN
        actionBar?.hide()
    }

    private fun setBlackStatusBar() {
        val window = window
        // statusBarColor takes effect only when the window draws system bar backgrounds, so the
        // flag is added first.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.statusBarColor = Color.BLACK
    }

    /**
     * The adapter lets only the needed callbacks be overridden. Stages with empty bodies change
     * nothing on screen.
     */
    private val dfuProgressListener: DfuProgressListener = object : DfuProgressListenerAdapter() {
        override fun onDeviceConnecting(deviceAddress: String) {
            findViewById<TextView>(R.id.dfuProgressPercents).text = getString(R.string.dfu_status_connecting)
        }

        override fun onDfuProcessStarting(deviceAddress: String) {}

        override fun onEnablingDfuMode(deviceAddress: String) {}

        // Example: percent 42 shows "42%" and fills the bar to 42 of 100. Animated setProgress
        // exists only from API 24, so older devices set it without animation.
        override fun onProgressChanged(deviceAddress: String, percent: Int, speed: Float, avgSpeed: Float, currentPart: Int, partsTotal: Int) {
            findViewById<TextView>(R.id.dfuProgressPercents).text = "$percent%"
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                findViewById<ProgressBar>(R.id.dfuProgressBar).setProgress(percent, true)
            } else {
                findViewById<ProgressBar>(R.id.dfuProgressBar).progress = percent
            }
        }

        override fun onFirmwareValidating(deviceAddress: String) {}

        override fun onDeviceDisconnecting(deviceAddress: String) {}

        override fun onDfuCompleted(deviceAddress: String) {
            // Stored before onCompleted, which needs the address to update the beacon's firmware
            // info.
            peripheralAddress = deviceAddress
            Toasty.success(this@DfuActivity, getString(R.string.mhub_firmware_update_view_completed), Toast.LENGTH_LONG).show()
            onCompleted(true)
        }

        override fun onDfuAborted(deviceAddress: String) {
            Toasty.info(this@DfuActivity, getString(R.string.mhub_firmware_update_view_canceled), Toast.LENGTH_LONG).show()
            onCompleted(false)
        }

        override fun onError(deviceAddress: String, error: Int, errorType: Int, message: String) {
            Timber.i("onError DFU: $message : $errorType (device:$deviceAddress)")
            Toasty.error(this@DfuActivity, getString(R.string.mhub_firmware_update_view_failed_try_later), Toast.LENGTH_LONG).show()
            onCompleted(false)
        }
    }

    /**
     * The single exit for every outcome. It always finishes the activity, and only a successful
     * run touches SCPBeaconManager.
     */
    private fun onCompleted(successfully: Boolean) {
        Timber.i("Firmware update completed: $successfully for device: $peripheralAddress")
        if (successfully) {
            SCPBeaconManager.getInstance(this).apply {
                updateBeaconFirmwareInfo(peripheralAddress)
            }
        }
        // Skipped when retrieveInstance returns null.
        SCPBluetoothScannerManager.retrieveInstance()?.apply {
            onFirmwareUpdateCompleted(successfully)
        }

        finish()
    }
}
