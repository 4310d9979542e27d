/*
 * Registration choice screen, hosted in ActionBarActivity's content layout with back and help
 * buttons. Two option rows act as a pair of checkboxes: tapping one marks it checked and the other
 * unchecked. Option one then fetches settings and opens login, while option two shows an embedded
 * web view. onResume clears both marks, so returning from login or the web view shows neither
 * option selected. Back returns explicitly to AfterTutorialActivity, which finished itself when
 * opening this screen.
 */
package com.veldevan.mamba.tutorial

import android.content.Intent
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import com.veldevan.mamba.ActionBarActivity
import com.veldevan.mamba.R
import com.veldevan.mamba.login.LoginActivity
import com.veldevan.mamba.models.EmbeddedWebView
import com.veldevan.mamba.utils.showServiceErrorToast
import com.veldevan.portalapiclient.PortalApiClient
import com.veldevan.portalapiclient.ServiceCallback
import com.veldevan.portalapiclient.ServiceResponse
import com.veldevan.portalapiclient.models.macif.MacifSettings

class RegisterTutorialActivity : ActionBarActivity() {

    override val contentLayoutResId: Int
        get() = R.layout.activity_register_tutorial

    override var showBackButton: Boolean = true

    override val showHelpButton: Boolean
        get() = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setClickListeners()
    }

    /**
     * super handles normal back behaviour first. Then a new AfterTutorialActivity is started and
     * this one finished, because the earlier instance was finished when it opened this screen.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        openAfterTutorialActivity()
    }

    override fun onResume() {
        super.onResume()
        resetCheckbox()
    }

    private fun resetCheckbox() {
        // Both ImageViews receive the same unchecked Drawable; if getDrawable returns null, the
        // images are cleared.
        val checkboxOption: Drawable? = ContextCompat.getDrawable(this, R.drawable.ic_checkbox_option)
        findViewById<ImageView>(R.id.checkboxOptionOne).setImageDrawable(checkboxOption)
        findViewById<ImageView>(R.id.checkboxOptionTwo).setImageDrawable(checkboxOption)
    }

    private fun setClickListeners() {
        // Drawables are loaded once here and shared by both click listeners.
        val checkboxOption: Drawable? = ContextCompat.getDrawable(this, R.drawable.ic_checkbox_option)
        val checkboxCheckedOption: Drawable? = ContextCompat.getDrawable(this, R.drawable.ic_checkbox_option_checked)
        findViewById<ConstraintLayout>(R.id.optionOneContainer).setOnClickListener {
            findViewById<ImageView>(R.id.checkboxOptionOne).setImageDrawable(checkboxCheckedOption)
            findViewById<ImageView>(R.id.checkboxOptionTwo).setImageDrawable(checkboxOption)
            openLogin()
        }
        findViewById<ConstraintLayout>(R.id.optionTwoContainer).setOnClickListener {
            findViewById<ImageView>(R.id.checkboxOptionTwo).setImageDrawable(checkboxCheckedOption)
            findViewById<ImageView>(R.id.checkboxOptionOne).setImageDrawable(checkboxOption)
            openWebView()
        }
    }

    private fun openAfterTutorialActivity() {
        startActivity(Intent(this@RegisterTutorialActivity, AfterTutorialActivity::class.java))
        finish()
    }

    private fun openWebView() {
        EmbeddedWebView.show(this, "https://www.insurer.example/sites/insurer/account/creation-espace#!/identite")
    }

    /**
     * Same flow as the connect button on AfterTutorialActivity: overlay shown, settings fetched
     * and overlay hidden in the callback. Login opens only for a successful non-null result, and a
     * failure shows a toast.
     */
    private fun openLogin() {
        findViewById<FrameLayout>(R.id.progressView).visibility = View.VISIBLE
        PortalApiClient.getInstance().getMacifSettings(object : ServiceCallback<ServiceResponse<MacifSettings>> {
            override fun onResult(response: ServiceResponse<MacifSettings>) {
                findViewById<FrameLayout>(R.id.progressView).visibility = View.GONE
                if (response.isSuccessful) {
                    val macifSettings = response.result
                    macifSettings?.let { settings ->
                        LoginActivity.open(this@RegisterTutorialActivity, settings)
                    }
                } else {
                    showServiceErrorToast(this@RegisterTutorialActivity, response)
                }
            }
        })
    }
}
