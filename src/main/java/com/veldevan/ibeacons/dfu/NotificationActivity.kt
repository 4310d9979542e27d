package com.veldevan.ibeacons.dfu

import android.app.Activity
import android.content.Intent
import android.os.Bundle

/**
 * Activity starting on tap on DFU notification.
 * Opens DfuActivity when no other activity of the task is running.
 */
class NotificationActivity : Activity() {
    /**
     * Forwards the notification's extras unchanged to DfuActivity.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Only when no other activity of the task exists; otherwise finishing returns to the
        // screen already open.
        if (isTaskRoot) {
            val intent = Intent(this, DfuActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            val extras = getIntent().extras
            intent.putExtras(extras!!)
            startActivity(intent)
        }
        finish()
    }
}
