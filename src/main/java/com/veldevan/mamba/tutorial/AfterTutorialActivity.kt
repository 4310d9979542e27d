/*
 * Screen shown after the tutorial, offering two paths. Register opens RegisterTutorialActivity and
 * finishes this screen. Connect fetches settings from PortalApiClient and, on success, hands them
 * to LoginActivity.open. A progress overlay covers the wait and is hidden in the callback before
 * either outcome.
 */
package com.veldevan.mamba.tutorial

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import com.veldevan.mamba.AbsActivity
import com.veldevan.mamba.R
import com.veldevan.mamba.login.LoginActivity
import com.veldevan.mamba.utils.logAnalyticsEvent
import com.veldevan.mamba.utils.showServiceErrorToast
import com.veldevan.portalapiclient.PortalApiClient
import com.veldevan.portalapiclient.ServiceCallback
import com.veldevan.portalapiclient.ServiceResponse
import com.veldevan.portalapiclient.models.macif.MacifSettings

class AfterTutorialActivity : AbsActivity() {

    override val analyticsEvent: String
        get() = "APP_OPENED_FOR_LOGIN"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_after_tutorial)
        findViewById<TextView>(R.id.connectButton).setOnClickListener { onConnectButtonClicked() }
        findViewById<TextView>(R.id.registerButton).setOnClickListener { onRegisterButtonClicked() }
    }

    private fun onRegisterButtonClicked() {
        startActivity(Intent(this, RegisterTutorialActivity::class.java))
        // Finishing here is why RegisterTutorialActivity starts this screen again on back.
        finish()
    }

    /**
     * A successful response with a null result does nothing, leaving the user on this screen, and
     * failures show a toast built from the response. This activity is not finished after opening
     * login.
     */
    private fun onConnectButtonClicked() {
        logAnalyticsEvent("ON_PRE_LOGIN")
        findViewById<FrameLayout>(R.id.progressView).visibility = View.VISIBLE
        PortalApiClient.getInstance().getMacifSettings(object : ServiceCallback<ServiceResponse<MacifSettings>> {
            override fun onResult(response: ServiceResponse<MacifSettings>) {
                findViewById<FrameLayout>(R.id.progressView).visibility = View.GONE
                if (response.isSuccessful) {
                    val macifSettings = response.result
                    macifSettings?.let { settings ->
                        LoginActivity.open(this@AfterTutorialActivity, settings)
                    }
                } else {
                    showServiceErrorToast(this@AfterTutorialActivity, response)
                }
            }
        })
    }
}
