/*
 * Adds Context extensions that start a phone call at once with speakerphone requested, and that
 * put audio into in-call mode with the speaker on.
 */
package com.veldevan.ibeacons.scpBluetoothScanner.sbeacon

import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.net.Uri
import android.telecom.TelecomManager

import timber.log.Timber

fun Context.callDirectly(number: String) {
    try {
        val intent = Intent(Intent.ACTION_CALL).apply {
            // NEW_TASK lets this start from a Context that is not an Activity.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK
            putExtra(TelecomManager.EXTRA_START_CALL_WITH_SPEAKERPHONE, true)
            data = Uri.parse("tel:$number")
        }
        startActivity(intent)
    } catch (e: Exception) {
        // Any failure, such as lacking call permission, is only logged, so callers get no signal.
        Timber.e(e)
    }
}

fun Context.enableSpeakers() {
    // If the audio service is unavailable, nothing is changed.
    Timber.i("Enabling speakers manually..")
    (getSystemService(Context.AUDIO_SERVICE) as AudioManager?)?.apply {
        mode = AudioManager.MODE_IN_CALL
        isSpeakerphoneOn = true
    }
}
