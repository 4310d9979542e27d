/*
 * Screen shown after a device has been ordered. open() makes it the root of a fresh task, and it
 * has no back button. Each onStart reloads the user and, while the selected vehicle has no
 * activation date, stores its tracking number in PrefUtil and refreshes the tracking text. When a
 * number is stored, that text becomes a link that fetches and caches the tracking URL, then opens
 * an embedded web view on that URL with the number appended. A separate button opens the
 * installation guide.
 */
package com.veldevan.mamba.login

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import com.veldevan.mamba.ActionBarActivity
import com.veldevan.mamba.R
import com.veldevan.mamba.models.EmbeddedWebView
import com.veldevan.mamba.utils.PrefUtil
import com.veldevan.mamba.utils.logAnalyticsEvent
import com.veldevan.mamba.utils.setTextWithLink
import com.veldevan.portalapiclient.PortalApiClient
import kotlinx.android.synthetic.main.activity_device_ordered.*

class DeviceOrderedActivity : ActionBarActivity() {
    companion object {
        fun open(activity: Activity) {
            val intent = Intent(activity, DeviceOrderedActivity::class.java)
            // Together these flags clear the existing task, so earlier registration screens cannot
            // be returned to.
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            activity.startActivity(intent)
        }
    }

    override var showBackButton: Boolean = false

    override val contentLayoutResId: Int
        get() = R.layout.activity_device_ordered

    override val showHelpButton: Boolean
        get() = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // This first pass uses whatever tracking number PrefUtil already holds; checkDeviceStatus
        // in onStart may update it afterwards.
        invalidateTrackingText()

        button.setOnClickListener {
            logAnalyticsEvent("ON_INSTALL_TUTORIAL_LINK_CLICK")
            EmbeddedWebView.show(this, "https://actu.example/v2/drivers/Guide%20d'installation/Guide_Installation.html")
        }
    }

    private fun invalidateTrackingText() {
        // With no stored number, the screen shows the can't-track message instead of a link.
        if(!PrefUtil.trackingNumber.isNullOrEmpty()) {
            setTextWithLink(trackView, getString(R.string.device_ordered_track_delivery)) {
                logAnalyticsEvent("CLICKED_ON_TRACKING_PACKAGE")
                progressView.visibility = View.VISIBLE

                // The tracking URL is requested again on every tap rather than read only from the
                // cache.
                PortalApiClient.getInstance().getTrackingUrl { resp ->
                    progressView.visibility = View.GONE

                    if (resp.isSuccessful) {
                        val trackingUrl = resp.result

                        if (trackingUrl != null) {
                            // A non-empty value takes precedence over defaultValue. If both are
                            // empty, or the call fails, the previously stored trackingUrl is kept
                            // and the web view still opens.
                            if (!trackingUrl.value.isNullOrEmpty()) {
                                PrefUtil.trackingUrl = trackingUrl.value!!
                            } else if (!trackingUrl.defaultValue.isNullOrEmpty()) {
                                PrefUtil.trackingUrl = trackingUrl.defaultValue!!
                            }
                        }
                    }
                    // The number is appended directly with no separator, so for example a stored
                    // URL ending "...?id=" and number "123" give "...?id=123".
                    EmbeddedWebView.show(this, "${PrefUtil.trackingUrl}${PrefUtil.trackingNumber}")
                }
            }
        } else {
            trackView.setText(R.string.device_ordered_cant_track)
        }
    }

    override fun onStart() {
        super.onStart()
        // Runs in onStart so the status is rechecked every time the screen becomes visible again.
        checkDeviceStatus()
    }

    private fun checkDeviceStatus() {
        val client = PortalApiClient.getInstance()
        progressView.visibility = View.VISIBLE

        client.getUser { resp ->
            progressView.visibility = View.GONE

            // A failed response leaves the stored number and the text unchanged.
            if (resp.isSuccessful) {
                client.getSelectedVehicle().also { vehicle ->
                    if (vehicle?.unitActivationDate == null) {
                        PrefUtil.trackingNumber = vehicle?.trackingNumber
                        invalidateTrackingText()
                    }
                }
            }
        }
    }
}
