/*
 * Shows a pairing PIN taken from the launching intent and, when opened from a notification, asks
 * the scanner manager to bond its pending device with that PIN. onCreate and onNewIntent share one
 * setup path that rebuilds the layout and restarts a countdown, and onCreate then observes the
 * manager's bonding results. Two flags tie the countdown and the observer together: the screen
 * finishes only after a terminal bonding result has arrived and the countdown has ended, and
 * whichever of the two happens last calls finish.
 */
package com.veldevan.ibeacons.scpBluetoothScanner.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.CountDownTimer
import android.util.AttributeSet
import android.view.View
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer

import com.veldevan.ibeacons.R
import com.veldevan.ibeacons.scpBluetoothScanner.SCPBluetoothScannerManager

class BondingCallActivity : AppCompatActivity() {

    companion object {
        const val EXTRA_PIN_CODE = "EXTRA_PIN_CODE"
        const val EXTRA_OPENED_FROM_NOTIFICATION = "EXTRA_OPENED_FROM_NOTIFICATION"
    }

    // keep the screen open for at least 3 seconds before it may close
    private var timerFinished = false
    /**
     * Counts 3000 ms in 1000 ms ticks. onFinish checks the flag the observer sets, and close
     * checks the flag this timer sets, so the screen closes on whichever event comes second.
     */
    private val lockScreenTimer = object : CountDownTimer(3000, 1000) {
        override fun onFinish() {
            timerFinished = true
            if (shouldCloseBondingScreen) {
                finish()
            }
        }

        // Each tick sets the flag back to false, so when onNewIntent restarts the countdown, an
        // earlier finish no longer counts until the new countdown ends.
        override fun onTick(millisUntilFinished: Long) {
            timerFinished = false
        }
    }

    private var bondingCallPinCodeTextView: TextView? = null

    /**
     * Only the bonding result observer sets this to true, and it is cleared again before a new
     * bond request; the timer's onFinish reads it.
     */
    private var shouldCloseBondingScreen = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val intent = intent
        // Routes the launching intent through the same setup path as later intents, before the
        // result observer is registered.
        this.onNewIntent(intent)

        setupObservables()
    }

    override fun onCreateView(parent: View?, name: String, context: Context, attrs: AttributeSet): View? {
        // The field is only set when an inflated view's parent already holds this id; onNewIntent
        // looks it up again after setContentView.
        bondingCallPinCodeTextView = parent?.findViewById(R.id.bondingCallPinCode)
        return super.onCreateView(parent, name, context, attrs)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)

        // the activity's contents are refreshed for every intent it receives
        setContentView(R.layout.activity_bonding_call)
        bondingCallPinCodeTextView = findViewById(R.id.bondingCallPinCode)
        supportActionBar?.setDisplayShowTitleEnabled(false)

        // get extras from intent
        val extras = intent.extras
        var pinCode = ""
        var shouldAttemptToCreateBond = false
        if (extras != null) {
            if (extras.containsKey(EXTRA_PIN_CODE)) {
                // A missing or null PIN becomes an empty string, and that empty string is what
                // createBond receives.
                pinCode = extras.getString(EXTRA_PIN_CODE) ?: ""
                bondingCallPinCodeTextView?.text = String.format(getString(R.string.bonding_notification_message), pinCode)
            }
            if (extras.containsKey(EXTRA_OPENED_FROM_NOTIFICATION)) {
                shouldAttemptToCreateBond = extras.getBoolean(EXTRA_OPENED_FROM_NOTIFICATION)
            }
        }

        findViewById<TextView>(R.id.cancelBondingProcess)?.setOnClickListener {
            finish()
        }

        if (shouldAttemptToCreateBond) {
            retrieveBluetoothScannerManager()?.deviceToBeBonded?.let {
                // Cleared before the bond request so that a terminal result left over from an
                // earlier attempt doesn't let the timer close the screen.
                shouldCloseBondingScreen = false
                retrieveBluetoothScannerManager()?.createBond(
                    it, pinCode
                )
            }
        }

        lockScreenTimer.start()

    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancelling stops a pending onFinish from calling finish on an activity that is already
        // destroyed.
        lockScreenTimer.cancel()
    }

    private fun setupObservables() {
        retrieveBluetoothScannerManager()?.onBondingResult?.observe(this, object: Observer<SCPBluetoothScannerManager.BondingResult> {
            override fun onChanged(result: SCPBluetoothScannerManager.BondingResult?) {
                when (result) {
                    SCPBluetoothScannerManager.BondingResult.SUCCESSFUL -> {
                        shouldCloseBondingScreen = true
                        // Example: a SUCCESSFUL result at 1 s keeps the screen open until onFinish
                        // at 3 s, while a result at 5 s closes the screen at once.
                        close()
                    }
                    SCPBluetoothScannerManager.BondingResult.FAILED -> {
                        shouldCloseBondingScreen = true
                        close()
                    }
                    else -> {
                        // A null result, or any result other than SUCCESSFUL or FAILED, keeps the
                        // screen open even after the timer has ended.
                        shouldCloseBondingScreen = false
                    }
                }

            }
        })
    }

    private fun close() {
        if (timerFinished) {
            finish()
        }
    }

    private fun retrieveBluetoothScannerManager() : SCPBluetoothScannerManager? {
        return SCPBluetoothScannerManager.retrieveInstance()
    }

}
