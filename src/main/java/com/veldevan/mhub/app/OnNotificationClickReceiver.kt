/*
 * Handles a notification click broadcast by opening the main activity class held by
 * SCPSmartDriveManager and forwarding the question dialog extras. Other actions are ignored, as
 * are clicks while no main activity is set or whose app id extra differs from the manager's app
 * prefix.
 */
package com.veldevan.mhub.app

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class OnNotificationClickReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        when (intent.action) {
            "com.veldevan.android.ACTION_CALL_CURRENT_TRIP_ACTIVITY" -> {
                val activity = SCPSmartDriveManager.getInstance(context).mainActivity ?: return

                // An intent without the app id extra passes this check; only a present,
                // mismatching id stops here.
                if (intent.hasExtra("com.veldevan.android.APP_ID_KEY")) {
                    if (intent.getStringExtra("com.veldevan.android.APP_ID_KEY") !=
                        SCPSmartDriveManager.getInstance(context).appPrefix)
                        return
                }

                // Opened from a notification: bring up the main activity
                val mainActivityIntent = Intent(context, activity)
                // A receiver's context is not an activity, so starting an activity from it needs
                // this flag.
                mainActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

                // Pass on the question dialog extras when both are present
                if (intent.hasExtra("com.veldevan.android.SHOULD_SHOW_QUESTION_DIALOG_KEY")
                    && intent.hasExtra("com.veldevan.android.QUESTION_TYPE_INTENT_KEY")) {
                    mainActivityIntent.putExtra(
                        "com.veldevan.android.SHOULD_SHOW_QUESTION_DIALOG_KEY",
                        intent.getBooleanExtra("com.veldevan.android.SHOULD_SHOW_QUESTION_DIALOG_KEY", false)
                    )
                    // The question type is read as a Boolean that defaults to true, unlike the
                    // dialog flag's false.
                    mainActivityIntent.putExtra(
                        "com.veldevan.android.QUESTION_TYPE_INTENT_KEY",
                        intent.getBooleanExtra("com.veldevan.android.QUESTION_TYPE_INTENT_KEY", true)
                    )
                }
                context.startActivity(mainActivityIntent)
            }
        }
    }

}
