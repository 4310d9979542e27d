/*
 * Shows the pre-login layout with its back button turned off and attaches click listeners to the
 * main and secondary login buttons; its base class ActionBarActivity takes the layout from
 * contentLayoutResId.
 */
package com.veldevan.mamba.login

import android.os.Bundle
import android.widget.Button
import com.veldevan.mamba.ActionBarActivity
import com.veldevan.mamba.R

class PreLoginActivity : ActionBarActivity() {

    override val contentLayoutResId: Int
        get() = R.layout.activity_pre_login

    override var showBackButton: Boolean = false


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        findViewById<Button>(R.id.loginButton).setOnClickListener {
        }
        findViewById<Button>(R.id.secondaryLoginButton).setOnClickListener {
        }

    }

    private fun onLogginButtonClicked() {
    }

}
