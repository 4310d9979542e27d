/*
 * Confirmation screen at the end of the OBD flow. Other screens start it through open, and its
 * submit button clears the first-run OBD flag before handing off to
 * MainActivity.fetchConfigAndOpen.
 */
package com.veldevan.mamba.com.scope.mamba.obdflow

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import com.veldevan.mamba.ActionBarActivity
import com.veldevan.mamba.MainActivity
import com.veldevan.mamba.R
import com.veldevan.mamba.utils.PrefUtil

class SuccessObdActivity : ActionBarActivity() {

    override val contentLayoutResId: Int
        get() = R.layout.activity_obd_success

    override val showHelpButton = true
    override var showBackButton = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setClickListeners()
    }

    private fun setClickListeners() {
        findViewById<Button>(R.id.submitButton).setOnClickListener {
            // Clearing the flag first means that routing which checks isFirstRunObd, such as
            // ConsentsActivity after login, sends later runs to the main screen instead of back
            // here.
            PrefUtil.isFirstRunObd = false
            MainActivity.fetchConfigAndOpen(this@SuccessObdActivity)
        }
    }

    companion object {
        fun open(activity: Activity) {
            activity.startActivity(
                Intent(
                    activity,
                    SuccessObdActivity::class.java
                )
            )
        }
    }
}
