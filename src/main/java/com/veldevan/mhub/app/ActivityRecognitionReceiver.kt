/*
 * Receives activity-recognition intents from Google Play services. When an intent carries a
 * result, it logs the result and rebroadcasts it inside the app through LocalBroadcastManager;
 * otherwise it only logs that the intent had none.
 */
package com.veldevan.mhub.app

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.android.gms.location.ActivityRecognitionResult
import timber.log.Timber

class ActivityRecognitionReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (ActivityRecognitionResult.hasResult(intent)) {
            val result = ActivityRecognitionResult.extractResult(intent)

            Timber.i("ActivityRecognitionResult result: $result")

            // The local broadcast stays in this process; listeners must register for this exact
            // action and read the result under the same extra key.
            val localIntent = Intent("com.veldevan.android.ACTION_ACTIVITY_CHANGED")
            localIntent.putExtra("com.veldevan.android.ACTIVITY_RESULT_KEY", result)
            LocalBroadcastManager.getInstance(context).sendBroadcast(localIntent)
        } else {
            Timber.i("ActivityRecognitionResult has no result")
        }
    }
}
