/*
 * Builds the assistance screen, where each row opens a web page in EmbeddedWebView, opens the
 * emergency-services screen, sends log files, or asks the user to confirm a phone call. A call row
 * stores its number in selectedNumber and then shows a two-button AlertView. onActivityResult
 * reads that number back, logs a confirm event and dials through callNumber. The CALL_PHONE
 * permission is requested each time the view is created, and again when a confirmed call finds it
 * missing. A consent SDK is also started on every view creation, and it writes the returned
 * identifier into the consent_id text.
 */
package com.veldevan.mamba.assistance

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.app.ActivityCompat
import com.onetrust.otpublishers.headless.Public.OTCallback
import com.onetrust.otpublishers.headless.Public.OTPublishersHeadlessSDK
import com.onetrust.otpublishers.headless.Public.Response.OTResponse
import com.veldevan.mamba.AbsFragment
import com.veldevan.mamba.MainActivity
import com.veldevan.mamba.R
import com.veldevan.mamba.com.scope.mamba.utils.ConfigType
import com.veldevan.mamba.models.AlertView
import com.veldevan.mamba.models.EmbeddedWebView
import com.veldevan.mamba.utils.PrefUtil
import com.veldevan.mamba.utils.logAnalyticsEvent
import com.veldevan.mamba.utils.sendLogFiles

class AssistanceFragment : AbsFragment() {

    private var timesVersionClicked = 0
    /**
     * Holds the number from the most recently tapped call row until another row replaces it, so
     * onActivityResult dials whichever of TAXI_NUMBER or EMERGENCY_NUMBER was set last.
     */
    private var selectedNumber: String? = null

    companion object {
        private const val TAXI_NUMBER = "+33 100000000"
        private const val EMERGENCY_NUMBER = "112"
        private const val CONTACT_LINK = "https://www.insurer.example/assurance/particuliers/nous-contacter?destination=conseiller"
        private const val ASSISTANCE_LINK = "https://www.insurer.example/assurance/particuliers/nous-contacter?destination=conseiller"
        /**
         * Request code for the CALL_PHONE permission prompt, kept distinct from 1212, which the
         * call confirmation dialog uses.
         */
        private const val PERMISSION_REQUEST_CALL = 2
        private const val SEND_CRASHLYTICS_EVENT = 5
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_assistance, container, false)

        view.findViewById<RelativeLayout>(R.id.contact_layout).setOnClickListener(object :  View.OnClickListener {
            override fun onClick(v: View?) {
                logAnalyticsEvent("ASSISTANCE_CONTACTS_URL_CLICKED")
                EmbeddedWebView.show(requireActivity(), CONTACT_LINK)
            }
        })

        view.findViewById<RelativeLayout>(R.id.assistance_layout).setOnClickListener(object :  View.OnClickListener {
            override fun onClick(v: View?) {
                logAnalyticsEvent("ASSISTANCE_ASSIST_URL_CLICKED")
                EmbeddedWebView.show(requireActivity(), ASSISTANCE_LINK)
            }
        })

        // 1212 is the request code of the call confirmation dialog, handled in onActivityResult
        view.findViewById<RelativeLayout>(R.id.taxi_layout).setOnClickListener(object :  View.OnClickListener {
            override fun onClick(v: View?) {
                logAnalyticsEvent("ASSISTANCE_SAM")
                selectedNumber = TAXI_NUMBER
                activity?.let { AlertView.showWithTwoButtons(
                    it,
                    1212,
                    getString(R.string.call_taxi_title),
                    getString(R.string.call_taxi_description),
                    getString(R.string.no),
                    getString(R.string.yes))
                }
            }
        })

        view.findViewById<RelativeLayout>(R.id.emergency_services_layout).setOnClickListener(object :  View.OnClickListener {
            override fun onClick(v: View?) {
                logAnalyticsEvent("ASSISTANCE_ALERTES")
                if (requireActivity() is MainActivity) {
                    (requireActivity() as MainActivity).replaceFragment(EmergencyServicesFragment(), true)
                }
            }
        })

        view.findViewById<RelativeLayout>(R.id.emergency_layout).setOnClickListener(object :  View.OnClickListener {
            override fun onClick(v: View?) {
                selectedNumber = EMERGENCY_NUMBER
                activity?.let { AlertView.showWithTwoButtons(
                    it,
                    1212,
                    getString(R.string.call_confirmation),
                    getString(R.string.call_emergency_description),
                    getString(R.string.no),
                    getString(R.string.yes))
                }
            }
        })

        // The log-sending row is shown only for the BLE configuration. Its click listener below is
        // set in every case, but a GONE view receives no taps.
        if (PrefUtil.configType == ConfigType.BLE) {
            view.findViewById<RelativeLayout>(R.id.send_logs_layout).visibility = View.VISIBLE
        } else {
            view.findViewById<RelativeLayout>(R.id.send_logs_layout).visibility = View.GONE
        }

        view.findViewById<RelativeLayout>(R.id.send_logs_layout).setOnClickListener {
            sendLogFiles(requireActivity(), sendTodaysLogFile = false)
        }

        view.findViewById<TextView>(R.id.app_version_textView).text = "v.2.4.4(162)"

        // Asks for CALL_PHONE up front so that a later confirmation can dial at once. This does
        // nothing when the permission is already granted.
        requestCallPhonePermission()
        retrieveConsentId()
        return view
    }

    override val analyticsEvent: String get() {
        return "ASSISTANCE"
    }

    /**
     * Acts only on the confirm result of the 1212 dialog. The event name comes from comparing the
     * number with TAXI_NUMBER, so EMERGENCY_NUMBER "112" falls to the else branch and logs
     * ASSISTANCE_112_CONFIRM.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == 1212 && resultCode== Activity.RESULT_OK && selectedNumber != null){
            selectedNumber?.let {
                if (it == TAXI_NUMBER) {
                    logAnalyticsEvent("ASSISTANCE_SAM_CONFIRM")
                } else {
                    logAnalyticsEvent("ASSISTANCE_112_CONFIRM")
                }
                callNumber(it)
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        timesVersionClicked = 0
    }

    /**
     * Starts an ACTION_CALL immediately when CALL_PHONE is granted. Otherwise it only requests the
     * permission and dials nothing, so the user has to confirm the call again after granting it.
     */
    private fun callNumber(phoneNumber: String) {
        if (ActivityCompat.checkSelfPermission(
                requireActivity(),
                Manifest.permission.CALL_PHONE
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            val callIntent = Intent(Intent.ACTION_CALL)
            // Builds the number straight into a tel URI, so EMERGENCY_NUMBER becomes "tel:112".
            callIntent.data = Uri.parse("tel:$phoneNumber")
            startActivity(callIntent)
        } else {
            requestCallPhonePermission()
        }
    }

    private fun requestCallPhonePermission() {
        if (ActivityCompat.checkSelfPermission(
                requireActivity(),
                Manifest.permission.CALL_PHONE
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            ActivityCompat.requestPermissions(
                requireActivity(),
                arrayOf(Manifest.permission.CALL_PHONE),
                PERMISSION_REQUEST_CALL
            )
        }
    }

    /**
     * Starts the consent SDK with a fixed domain, app id and country code "FR". Both callbacks
     * write the cached data-subject identifier, so the label is filled whether the start succeeds
     * or fails. The view is reached with a safe call because it is null if a callback arrives
     * after the view has been destroyed.
     */
    private fun retrieveConsentId() {
        val domainUrl : String = "cdn.cookielaw.org"
        val mobileId : String = "YOUR_ONETRUST_APP_ID"
        val countryIsoCode  = "FR"

        val otPublishers = OTPublishersHeadlessSDK(requireContext())
        otPublishers.startSDK(domainUrl, mobileId, countryIsoCode, null, object : OTCallback {
                override fun onSuccess(otSuccessResponse: OTResponse) {
                    // Get ConsentId from the SDK Cache
                    view?.findViewById<TextView>(R.id.consent_id)?.text = "Identifiant consentement: ${otPublishers.otCache.dataSubjectIdentifier}"
                }
                override fun onFailure(otErrorResponse: OTResponse) {
                    // Handle failure. Get ConsentId from the SDK Cache
                    view?.findViewById<TextView>(R.id.consent_id)?.text = "Identifiant consentement: ${otPublishers.otCache.dataSubjectIdentifier}"
                }
            })
    }
}
