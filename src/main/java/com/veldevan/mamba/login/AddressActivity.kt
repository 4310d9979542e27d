/*
 * Collects a postal address during registration, checks it, and sends it with the registration
 * email to the portal to request a unit. The registration data arrives in the intent and prefills
 * the fields. Pressing Next copies the fields back into it before the request. On success the
 * tracking number is stored and the ordered-device screen opens. On failure an error toast
 * appears. A progress view is shown for the duration of the request.
 */
package com.veldevan.mamba.login

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.os.Bundle
import android.view.View
import android.widget.Toast

import com.veldevan.mamba.AbsActivity
import com.veldevan.mamba.R
import com.veldevan.mamba.utils.PrefUtil
import com.veldevan.mamba.utils.showServiceErrorToast
import com.veldevan.portalapiclient.PortalApiClient
import com.veldevan.portalapiclient.ServiceCallback
import com.veldevan.portalapiclient.ServiceResponse
import com.veldevan.portalapiclient.models.RequestUnitResult

import kotlinx.android.synthetic.main.activity_address.*

class AddressActivity : AbsActivity() {

    companion object {
        const val REGISTRATION_DATA = "REGISTRATION_DATA"
    }

    private var registrationData = RegistrationData()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_address)

        // With no extra in the intent, an empty RegistrationData is used, so registrationData is
        // never null.
        registrationData = intent.getParcelableExtra(REGISTRATION_DATA) ?: RegistrationData()

        next_button.setOnClickListener {
            if (checkData()) {

                // Fields are copied only after validation passes, and before the request, because
                // the request arguments are read back from registrationData.
                registrationData.street = street_editText.text.toString()
                registrationData.postalCode = postal_code_editText.text.toString()
                registrationData.city = city_editText.text.toString()
                registrationData.additionalInfo = additional_info_editText.text.toString()

                showProgress(true)

                PortalApiClient.getInstance().requestUnit(
                    registrationData.email, registrationData.postalCode, registrationData.city, registrationData.street, registrationData.additionalInfo,
                    object : ServiceCallback<ServiceResponse<RequestUnitResult>> {
                        override fun onResult(serviceResponse: ServiceResponse<RequestUnitResult>) {
                            showProgress(false)
                            if (serviceResponse.isSuccessful) {
                                // The result is assumed non-null whenever the response reports
                                // success.
                                PrefUtil.trackingNumber = serviceResponse.result!!.trackingNumber
                                this@AddressActivity.overridePendingTransition(R.anim.right_in, R.anim.left_out)
                                DeviceOrderedActivity.open(this@AddressActivity)
                            } else {
                                showServiceErrorToast(this@AddressActivity, serviceResponse)
                            }
                        }
                    })
            }
        }
        // Prefills the fields from the received data once the listener is in place.
        fillEditTexts()
    }

    private fun fillEditTexts() {
        street_editText.setText(registrationData.street)
        postal_code_editText.setText(registrationData.postalCode)
        city_editText.setText(registrationData.city)
        additional_info_editText.setText(registrationData.additionalInfo)
    }

    private fun checkData(): Boolean {
        // Only street, postal code and city are required; additional info may stay empty. Fields
        // are checked in this order, and text that is empty or only whitespace counts as missing.
        listOf(street_editText, postal_code_editText, city_editText).forEach { it ->
            if (it.text.isNullOrBlank()) {
                Toast.makeText(
                    this,
                    getString(R.string.msg_fill_field, it.hint),
                    Toast.LENGTH_SHORT
                ).show()
                // Stops at the first missing field, so each press shows one toast, naming that
                // field's hint.
                return false
            }
        }
        return true
    }

    // Back navigation is disabled on this screen
    override fun onBackPressed() {
        return
    }

    private fun showProgress(show: Boolean) {
        // Visibility is set both at once and again when the fade ends. When hiding, the view is
        // therefore already GONE while its alpha fades to 0.
        val shortAnimTime = resources.getInteger(android.R.integer.config_shortAnimTime)

        progress.visibility = if (show) View.VISIBLE else View.GONE
        progress.animate()
            .setDuration(shortAnimTime.toLong())
            .alpha((if (show) 1 else 0).toFloat())
            .setListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    progress.visibility = if (show) View.VISIBLE else View.GONE
                }
            })
    }
}
