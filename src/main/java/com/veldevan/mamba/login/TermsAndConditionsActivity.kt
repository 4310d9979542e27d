/*
 * Shows the conditions document in an embedded WebView and holds the two acceptance options dimmed
 * and disabled until the WebView listener reports that the end of the document was reached. Two
 * boolean flags, flipped by the checkbox click handlers, drive invalidateButton, which sets the
 * submit button's enabled state and trailing icon. On submit, checkData checks both flags again
 * and completeRegistration picks the next screen from beaconNotReceived. When the document fails
 * to load, a dialog is shown for a result, and accepting it calls loadTandC again through
 * onActivityResult.
 */
package com.veldevan.mamba.login

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat

import com.veldevan.mamba.ActionBarActivity
import com.veldevan.mamba.R
import com.veldevan.mamba.models.AlertView
import com.veldevan.mamba.models.EmbeddedWebView
import com.veldevan.mamba.obdflow.OrderSuccessActivity
import com.veldevan.mamba.utils.buildUserInfoString
import com.veldevan.mamba.utils.logAnalyticsEvent
import com.veldevan.mamba.utils.setTextWithLink
import com.veldevan.mamba.view.ScpWebView

/**
 * Loaded into the page's ScpWebView by loadTandC and also opened in EmbeddedWebView from the first
 * option's link.
 */
private const val CONDITIONS_URL = "https://actu.assurco.example/v2/assurco-drivers/CGU_Notice.pdf"

/**
 * Passed to AlertView.showForResult when the document fails, and matched in onActivityResult to
 * decide whether to reload.
 */
private const val REQUEST_RELOAD_WEBVIEW = 1

class TermsAndConditionsActivity : ActionBarActivity() {

    companion object {
        private const val KEY_REGISTRATION_DATA = "KEY_SCOPE_REGISTRATION_DATA"

        /**
         * Puts the registration data in as a parcelable extra under KEY_REGISTRATION_DATA;
         * onCreate reads it back with the same key.
         */
        fun open(activity: Activity, registrationData: ScopeRegistrationData) {
            val intent =
                Intent(activity, TermsAndConditionsActivity::class.java)
                    .putExtra(KEY_REGISTRATION_DATA, registrationData)

            activity.startActivity(intent)
        }
    }

    override var showBackButton: Boolean = true

    /**
     * The scope registration data object
     */
    private var registrationData: ScopeRegistrationData? = null

    /**
     * Is the first common terms and conditions accepted?
     */
    private var firstCheckboxSelected = false

    /**
     * Is the second common terms and conditions accepted?
     */
    private var secondCheckboxSelected = false

    /* -----------------------------------------------------------------------------------------------------------*/

    override val contentLayoutResId: Int = R.layout.activity_terms_and_conditions

    override val showHelpButton: Boolean = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // This is null if the screen was started without the extra. Later uses go through safe
        // calls, and the submit handler returns early instead of navigating.
        registrationData = intent.getParcelableExtra(KEY_REGISTRATION_DATA)

        // Populate title with the selected driver name
        registrationData?.macifData?.availableDrivers?.first { it.index == registrationData?.scopeData?.selectedDriverIndex }
            ?.let {
                // Uses the driver whose index equals scopeData.selectedDriverIndex and formats
                // "firstName name" into the title string; when registrationData is null the title
                // keeps its layout text.
                findViewById<TextView>(R.id.titleView).text = getString(R.string.t_and_c_title, "${it.firstName} ${it.name}")
            }

        // initialize the submit button
        invalidateButton()

        // initialize illustrative checkbox options
        initCheckboxes()

        // Check data and complete the registration
        findViewById<Button>(R.id.submitButton).setOnClickListener {
            // checkData repeats the both-flags rule that invalidateButton applies, and shows a
            // toast instead of navigating when either flag is unset.
            if (checkData()) {
                // Navigation needs non-null data; with null data the listener returns without
                // leaving the screen.
                completeRegistration(registrationData ?: return@setOnClickListener)
            }
        }

        // Unaccess confirmation buttons
        enableConfirmation(false)

        // init and load the webview
        initializeWebView()
        // initializeWebView must run before this so the listener is attached when the page starts,
        // and onDocumentEndReached is the only call that re-enables the options disabled just
        // above.
        loadTandC()

        // bring the terms and conditions card to front
        findViewById<CardView>(R.id.conditionsCard).bringToFront()
    }

    /**
     * Custom User information message string.
     */
    override val problemHiddenMessage get() = registrationData?.macifData.buildUserInfoString()

    /**
     * @return the screen analytics event
     */
    override val analyticsEvent get() = "REGISTRATION_AGREEMENTS_SCREEN"

    /**
     * Initialization the both illustrative checkbox options
     */
    @Suppress("DEPRECATION")
    private fun initCheckboxes() {
        // get drawables
        val checkboxChecked =
            ContextCompat.getDrawable(this, R.drawable.ic_checkbox_option_checked)
        // Both drawables are captured once and reused by the two click handlers below.
        val checkboxUnchecked = ContextCompat.getDrawable(this, R.drawable.ic_checkbox_option)

        // Colour applied to the linked phrase in each option title.
        val accentColor = ContextCompat.getColor(this, R.color.colorPrimary)

        // First common terms option
        findViewById<TextView>(R.id.optionOneTitle).setTextWithLink(
            getString(R.string.terms_and_conditions_option_one),
            "accepté les conditions générales",
            accentColor
        ) {
            "ON_CGU_LINK_CLICK".logAnalyticsEvent()
            // Logs the click, then opens the same conditions document that the page's WebView
            // shows.
            EmbeddedWebView.show(this, CONDITIONS_URL)
        }

        // Second common terms option
        findViewById<TextView>(R.id.optionTwoTitle).setTextWithLink(
            getString(R.string.terms_and_conditions_option_two),
            "collecte par la ASSURCO de mes \ndonnées",
            accentColor
        ) {
            "PROFILE_NOTICE".logAnalyticsEvent()
            // The second notice is opened from an inline address rather than a constant, after its
            // own analytics event.
            EmbeddedWebView.show(this, "https://actu.assurco.example/v2/assurco-drivers/Notice.pdf")
        }

        // Handle first check box click
        findViewById<ImageView>(R.id.checkboxOptionOne).setOnClickListener {
            // Each tap flips the flag and swaps the icon to match. Because
            // enableConfirmation(false) disables this view, taps only arrive after the document
            // end is reached.
            firstCheckboxSelected = !firstCheckboxSelected
            if (firstCheckboxSelected) {
                findViewById<ImageView>(R.id.checkboxOptionOne).setImageDrawable(
                    checkboxChecked
                )
            } else {
                findViewById<ImageView>(R.id.checkboxOptionOne).setImageDrawable(
                    checkboxUnchecked
                )
            }
            // Recomputed after every toggle so the submit button tracks the current pair of flags.
            invalidateButton()
        }

        // Handle second check box click
        findViewById<ImageView>(R.id.checkboxOptionTwo).setOnClickListener {
            // Same toggle as the first option, for the second flag.
            secondCheckboxSelected = !secondCheckboxSelected
            if (secondCheckboxSelected) {
                findViewById<ImageView>(R.id.checkboxOptionTwo).setImageDrawable(
                    checkboxChecked
                )
            } else {
                findViewById<ImageView>(R.id.checkboxOptionTwo).setImageDrawable(
                    checkboxUnchecked
                )
            }
            invalidateButton()
        }
    }

    /**
     * Enable or disable the confirmation options and adjust their opacity.
     */
    private fun enableConfirmation(enable: Boolean) {

        // Set alpha
        val alpha = if (enable) 1.0F else 0.4f

        // Title
        findViewById<TextView>(R.id.titleView).apply {
            // Alpha is 0.4 while locked and 1.0 once unlocked; the title is only dimmed, never
            // disabled.
            setAlpha(alpha)
        }

        // assign alpha to the first option
        findViewById<TextView>(R.id.optionOneTitle).apply {
            setAlpha(alpha)
            isEnabled = enable
        }

        // assign alpha to the first checkbox
        findViewById<ImageView>(R.id.checkboxOptionOne).apply {
            setAlpha(alpha)
            isEnabled = enable
        }

        findViewById<TextView>(R.id.optionTwoTitle).apply {
            setAlpha(alpha)
            isEnabled = enable
        }

        findViewById<ImageView>(R.id.checkboxOptionTwo).apply {
            setAlpha(alpha)
            isEnabled = enable
        }
    }

    /**
     * Initialize the terms and conditions WebView.
     */
    private fun initializeWebView() {
        findViewById<ScpWebView>(R.id.conditionsWebView)
            .initialize(fitToScreen = true,
                        clearCache = false,
                        listener = object : ScpWebView.Listener {
                            override fun shouldOverrideUrlLoading(url: String?): Boolean {
                                return super.shouldOverrideUrlLoading(url)
                            }

                            override fun onPageStarted(url: String) {
                                // Shown at each page start and hidden in onPageFinished, so a
                                // reload shows the spinner again.
                                findViewById<ProgressBar>(R.id.webViewProgress).visibility =
                                    View.VISIBLE
                            }

                            override fun onPageFinished(url: String) {
                                findViewById<ProgressBar>(R.id.webViewProgress).visibility =
                                    View.GONE
                            }

                            override fun onReceivedError(
                                request: WebResourceRequest,
                                error: WebResourceError
                            ) {
                                // Resource errors only reveal the failure label; document-level
                                // failures go through onDocumentFailed instead.
                                findViewById<TextView>(R.id.webViewFailedToLoadLabel).visibility =
                                    View.VISIBLE
                            }

                            override fun onDocumentFailed() {
                                // Offers reload or cancel. The dialog's result comes back in
                                // onActivityResult under REQUEST_RELOAD_WEBVIEW.
                                AlertView.showForResult(
                                    this@TermsAndConditionsActivity,
                                    requestCode = REQUEST_RELOAD_WEBVIEW,
                                    title = getString(R.string.failed_to_load_doc_title),
                                    details = getString(R.string.failed_to_load_doc_text),
                                    acceptButtonTitle = getString(R.string.reload),
                                    cancelButtonTitle = getString(R.string.cancel)
                                )
                            }

                            override fun onDocumentEndReached() {
                                // This is the only place the options get enabled, so the user has
                                // to reach the end of the document before they can accept.
                                enableConfirmation(true)
                            }

                        })
    }

    /**
     * Load terms and conditions url
     */
    private fun loadTandC() {
        // The spinner is shown immediately rather than waiting for onPageStarted, which covers the
        // 500 ms wait before loadUrl runs.
        findViewById<ProgressBar>(R.id.webViewProgress).visibility = View.VISIBLE
        // Posted to the view's message queue, so the load runs on the main thread after the delay
        // and not during onCreate.
        findViewById<ScpWebView>(R.id.conditionsWebView).postDelayed({
            findViewById<ScpWebView>(R.id.conditionsWebView).loadUrl(CONDITIONS_URL)
        }, 500L)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only the dialog's accept button, which returns RESULT_OK, retries the load; cancel
        // leaves the page as it is.
        if (requestCode == REQUEST_RELOAD_WEBVIEW && resultCode == Activity.RESULT_OK) {
            loadTandC()
        }
    }

    /**
     * Complete registration step and start OrderSuccessActivity or RegistrationDoneActivity
     */
    private fun completeRegistration(regData: ScopeRegistrationData) {
        // Go to successful activity
        if (regData.beaconNotReceived)
            // When beaconNotReceived is true the next screen is OrderSuccessActivity, otherwise
            // RegistrationDoneActivity. This activity is not finished, so going back returns here.
            OrderSuccessActivity.open(this, regData)
        else
            RegistrationDoneActivity.open(this, regData)
    }

    /**
     * Enable or disable submit button
     */
    @Suppress("DEPRECATION")
    private fun invalidateButton() {
        // Enabled only when both flags are true. For example, first true and second false leaves
        // the button disabled with the wait icon.
        findViewById<Button>(R.id.submitButton).isEnabled =
            firstCheckboxSelected && secondCheckboxSelected

        if (firstCheckboxSelected && secondCheckboxSelected) {
            // The ready icon goes in the right-hand compound slot; the other slots are cleared
            // with 0.
            findViewById<Button>(R.id.submitButton).setCompoundDrawablesWithIntrinsicBounds(
                0,
                0,
                R.drawable.ic_button_ready,
                0
            )
        } else {
            findViewById<Button>(R.id.submitButton).setCompoundDrawablesWithIntrinsicBounds(
                0,
                0,
                R.drawable.ic_button_wait,
                0
            )
        }
    }

    /**
     * Check data before completing the registration
     */
    private fun checkData(): Boolean {
        // Returns false and shows a long toast if either flag is unset, and true only when both
        // are set.
        return if (!firstCheckboxSelected || !secondCheckboxSelected) {
            Toast.makeText(this, R.string.t_and_c_toast_read, Toast.LENGTH_LONG).show()
            false
        } else true
    }
}
