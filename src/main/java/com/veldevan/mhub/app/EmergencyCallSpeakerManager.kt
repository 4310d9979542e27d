package com.veldevan.mhub.app

import android.content.Context
import android.telephony.PhoneStateListener
import android.telephony.TelephonyManager
import timber.log.Timber

class EmergencyCallSpeakerManager(val context: Context) {

    private var telephonyManager: TelephonyManager? = null

    var isMonitoring: Boolean = false

    /**
     * Used to start de phone state monitoring and start to detect incoming/outgoing calls
     */
    fun startMonitoring() {
        Timber.i("EmergencyCallSpeakerManager start to listen..")
        // Each start replaces the manager reference but registers the same listener instance.
        telephonyManager = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        telephonyManager?.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE)
    }

    /**
     * Used to stop monitoring phone calls
     */
    fun stopMonitoring() {
        // Does nothing if startMonitoring was never called, since telephonyManager stays null
        // then.
        telephonyManager?.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE)
    }

    /**
     * Used to detect phone state
     * The speakers are disabled once the phone goes back to idle
     */
    private val phoneStateListener = object : PhoneStateListener() {
        override fun onCallStateChanged(state: Int, incomingNumber: String?) {
            val stateString = when (state) {
                TelephonyManager.CALL_STATE_IDLE -> {
                    // Runs on every transition to idle, whatever state came before.
                    context.disableSpeakers()
                    "Idle"
                }
                TelephonyManager.CALL_STATE_OFFHOOK -> {
                    "OffHook"
                }
                TelephonyManager.CALL_STATE_RINGING -> {
                    "Ringing"
                }
                else -> "N/A"
            }
            Timber.i(String.format("\nonCallStateChanged: %s", stateString))
        }
    }
}
