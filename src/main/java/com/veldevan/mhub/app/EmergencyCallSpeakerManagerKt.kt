/*
 * Sets audio back to normal mode with the speakerphone off; the call-state listener calls this
 * whenever a call returns to idle.
 */
@file:JvmName("EmergencyCallSpeakerManagerKt")

package com.veldevan.mhub.app

import android.content.Context
import android.media.AudioManager
import timber.log.Timber

fun Context.disableSpeakers() {
    Timber.i("Disabling speakers manually..")
    (getSystemService(Context.AUDIO_SERVICE) as AudioManager?)?.apply {
        mode = AudioManager.MODE_NORMAL
        isSpeakerphoneOn = false
    }
}
