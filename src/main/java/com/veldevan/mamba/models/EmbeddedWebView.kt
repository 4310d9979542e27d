/*
 * Shows a URL in its own activity that hosts an ScpWebView, with a progress bar while pages load
 * and a close button. show() checks connectivity and passes the URL and two flags as intent
 * extras. onCreate reads them, attaches a listener to the web view, then loads the URL. If a
 * document fails, a two-button AlertView is started for a result, and onActivityResult either
 * reloads or finishes. Back first walks the web history before leaving the activity.
 */
package com.veldevan.mamba.models

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.Toast
import com.veldevan.mamba.AbsActivity
import com.veldevan.mamba.R
import com.veldevan.mamba.utils.isOnline
import com.veldevan.mamba.view.ScpWebView

/**
 * Webview embedded in its own activity
 */
class EmbeddedWebView : AbsActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_embedded_web_view)

        // Both flags fall back to false when an extra is missing.
        val (fitToScreen, shouldLoadResources) = intent.getBooleanExtra(KEY_FIT_TO_SCREEN, false) to
            intent.getBooleanExtra(KEY_SHOULD_LOAD_RESOURCES, false)
        // Initialization comes before loading so the listener is attached before the first page
        // starts.
        initializeWebView(fitToScreen, shouldLoadResources)
        loadWebView()

        findViewById<Button>(R.id.close_button).setOnClickListener { finish() }
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, so the slide-up animation also plays when coming back from the
        // reload alert.
        overridePendingTransition(R.anim.slide_in_up, R.anim.hold)
    }

    override fun onPause() {
        super.onPause()
        overridePendingTransition(R.anim.hold, R.anim.slide_out_down)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            // The alert's yes button sets RESULT_OK and its cancel button sets RESULT_CANCELED.
            // Leaving the alert with back sets no result, which Android reports as
            // RESULT_CANCELED, so this activity finishes.
            REQUEST_RELOAD_WEBVIEW -> {
                if (resultCode == Activity.RESULT_OK) {
                    loadWebView()
                } else {
                    finish()
                }
            }
        }
    }

    /**
     * Initialize the [ScpWebView] with id [R.id.webView] with a listener handling progress, failures and url overrides.
     */
    private fun initializeWebView(fitToScreen: Boolean, shouldLoadResources: Boolean) {
        findViewById<ScpWebView>(R.id.webView).initialize(fitToScreen, false, shouldLoadResources,
            object : ScpWebView.Listener {
                override fun onPageStarted(url: String) {
                    showProgress()
                }

                override fun onPageFinished(url: String) {
                    hideProgress()
                }

                override fun onDocumentFailed() {
                    // The reload label goes to the alert's yes button and the cancel label to its
                    // cancel button.
                    AlertView.showForResult(
                        this@EmbeddedWebView,
                        REQUEST_RELOAD_WEBVIEW,
                        getString(R.string.failed_to_load_doc_title),
                        getString(R.string.failed_to_load_doc_text),
                        getString(R.string.reload),
                        getString(R.string.cancel)
                    )
                }

                // Returns true for each link handled here and false otherwise, including for a
                // null url.
                override fun shouldOverrideUrlLoading(url: String?): Boolean {
                    url?.also {
                        val uri = Uri.parse(url)

                        if (url.startsWith("mailto:")) {
                            val mailIntent = Intent(Intent.ACTION_SENDTO, Uri.parse(url))

                            // When no app can handle the intent, the link is still reported as
                            // handled, so tapping it does nothing.
                            if (mailIntent.resolveActivity(packageManager) != null) {
                                startActivity(mailIntent)
                            }

                            return true
                        }

                        // A link with this path segment opens in another app instead of inside
                        // this web view.
                        if (uri.pathSegments.contains("macif-avantages")) {
                            val intent = Intent(Intent.ACTION_VIEW, uri)

                            if (intent.resolveActivity(packageManager) != null) {
                                startActivity(intent)
                            }

                            return true
                        }

                        // Both path segments must be present. The URL is then loaded explicitly in
                        // this same web view and reported as handled.
                        if (uri.pathSegments.contains("macif-drivers") && uri.pathSegments.contains(
                                "CGU.pdf"
                            )
                        ) {
                            findViewById<ScpWebView>(R.id.webView)?.loadUrl(url)

                            return true
                        }
                    }

                    return false
                }
            })
    }

    /**
     * Load [ScpWebView] with url from [intent] and [KEY_URL].
     */
    private fun loadWebView() {
        // The progress bar is shown before loading. If the URL extra is absent, nothing loads and
        // the bar stays visible.
        showProgress()

        intent.getStringExtra(KEY_URL)?.also { url ->
            findViewById<ScpWebView>(R.id.webView)?.loadUrl(url)
        }
    }

    override fun onBackPressed() {
        // Back goes to the previous page while there is web history, and closes the activity only
        // when there is none.
        if (findViewById<ScpWebView>(R.id.webView).canGoBack()) {
            findViewById<ScpWebView>(R.id.webView).goBack()
        } else {
            super.onBackPressed()
        }
    }

    private fun showProgress() {
        findViewById<ProgressBar>(R.id.progress).visibility = View.VISIBLE
    }

    private fun hideProgress() {
        findViewById<ProgressBar>(R.id.progress).visibility = View.GONE
    }

    companion object {
        /** Show a webview in a modal activity from [context] loading [url]
         * @param context Context to open activity from.
         * @param url Url to charge in activity's webview.
         */
        fun show(
            context: Context,
            url: String,
            fitToScreen: Boolean = false,
            shouldLoadResources: Boolean = false
        ) {
            // Connectivity is checked only here, at launch. When offline, the user sees a toast
            // and no activity is started.
            if (isOnline()) {
                context.startActivity(
                    Intent(context, EmbeddedWebView::class.java).apply {
                        putExtra(KEY_URL, url)
                        putExtra(KEY_FIT_TO_SCREEN, fitToScreen)
                        putExtra(KEY_SHOULD_LOAD_RESOURCES, shouldLoadResources)
                    }
                )
            } else {
                Toast.makeText(context, R.string.no_network_error, Toast.LENGTH_LONG).show()
            }
        }

        private const val KEY_URL = "KEY_URL"
        private const val KEY_FIT_TO_SCREEN = "KEY_FIT_TO_SCREEN"
        private const val KEY_SHOULD_LOAD_RESOURCES = "KEY_SHOULD_LOAD_RESOURCES"
        /**
         * Only alerts started by this activity use this request code, so onActivityResult reacts
         * to their results alone.
         */
        private const val REQUEST_RELOAD_WEBVIEW = 1
    }
}
