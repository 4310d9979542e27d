/*
 * Builds one page of the onboarding pager, chosen by the PageType name passed in the fragment
 * arguments. Each PageType entry supplies the layout, the next-button title, background and text
 * colour, whether back is available, and a default next-button state. onCreate must run before
 * analyticsEvent or onCreateView, because both read the pageType it sets. onCreateView inflates
 * the layout and wires the page's own behaviour. The data-recording page keeps its two checkbox
 * states in default shared preferences and reports their combined state to the listener, while
 * most other pages report their default state as soon as the view is built.
 */
package com.veldevan.mamba.intro

import android.preference.PreferenceManager
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.TextView
import com.veldevan.mamba.AbsFragment
import com.veldevan.mamba.MyApp
import com.veldevan.mamba.R
import com.veldevan.mamba.models.EmbeddedWebView
import com.veldevan.mamba.utils.logAnalyticsEvent
import com.veldevan.mamba.utils.PrefUtil
import com.veldevan.mamba.utils.setTextWithLink
import com.veldevan.portalapiclient.PortalApiClient
import com.veldevan.portalapiclient.ServiceCallback
import com.veldevan.portalapiclient.ServiceResponse
import com.veldevan.portalapiclient.models.TenantSetting

class IntroPagerFragment : AbsFragment() {
    companion object {
        /**
         * Its value must be the exact name of a PageType entry.
         */
        const val ARG_PAGE_TYPE = "ARG_PAGE_TYPE"
    }

    /**
     * Set in onCreate, so reading it earlier throws.
     */
    private lateinit var pageType: PageType
    /**
     * Receives next-button state updates. It stays null when setListener was never called and the
     * activity does not implement the interface, and updates are then dropped.
     */
    private var listener: IntroPagerAdapter.IntroPagerAdapterListener? = null

    enum class PageType(
        val layout: Int,
        val nextButtonTitle: Int,
        val buttonColor: Int,
        val buttonTextColor: Int,
        val backButtonAvailable: Boolean,
        val defaultNextButtonState: Boolean
    ) {
        INTRODUCTION_TO_APP_1(
            R.layout.fragment_introduction_to_app1,
            R.string.intro_next_button_title,
            R.drawable.normal_button_background,
            R.color.white,
            false,
            defaultNextButtonState = true
        ),
        INTRODUCTION_TO_APP_2(
            R.layout.fragment_introduction_to_app2,
            R.string.intro_next_button_title,
            R.drawable.normal_button_background,
            R.color.white,
            false,
            defaultNextButtonState = true
        ),
        INTRODUCTION_TO_APP_3(
            R.layout.fragment_introduction_to_app3,
            R.string.intro_start_button_title,
            R.drawable.normal_button_background,
            R.color.white,
            false,
            defaultNextButtonState = true
        ),
        IDENTITY_CONFIRMATION(
            R.layout.fragment_identity_confirmation,
            R.string.identity_button_title,
            R.drawable.validation_button_background,
            R.color.white,
            false,
            defaultNextButtonState = true
        ),

        TERMS_AND_CONDITIONS(
            R.layout.fragment_terms_and_conditions,
            R.string.carry_on,
            R.drawable.normal_button_background,
            R.color.white,
            false,
            defaultNextButtonState = true
        ),
        /**
         * The only entry that allows going back and whose default next state is false. Its next
         * button is driven by the two checkboxes instead.
         */
        DATA_RECORDING(
            R.layout.fragment_data_recording,
            R.string.validate,
            R.drawable.validation_button_background,
            R.color.white,
            true,
            defaultNextButtonState = false
        ),
        REGISTRATION_FINISHED(
            R.layout.fragment_register_finished,
            R.string.to_install_guide_button_title,
            R.drawable.normal_button_background,
            R.color.white,
            false,
            defaultNextButtonState = true
        ),

    }

    /**
     * Maps the page to an analytics event name. IDENTITY_CONFIRMATION and REGISTRATION_FINISHED
     * fall to the else branch and yield null.
     */
    override val analyticsEvent: String? get() {
        return when (pageType) {
            PageType.INTRODUCTION_TO_APP_1 -> "INTRO_VIEW"
            PageType.INTRODUCTION_TO_APP_2 -> "INTRO_VIEW_2"
            PageType.INTRODUCTION_TO_APP_3 -> "INTRO_VIEW_3"
            PageType.TERMS_AND_CONDITIONS -> "TERMS"
            PageType.DATA_RECORDING -> "TERMS_1"
            else -> null
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val args = requireArguments()
        // Throws if the argument is absent, through the non-null assertion, or if it is not an
        // entry name, through valueOf.
        this.pageType = PageType.valueOf(args.getString(ARG_PAGE_TYPE)!!)
        // A page the fragment manager restores was not built by the adapter, so it listens to its
        // activity, the listener the adapter is given.
        listener = listener ?: activity as? IntroPagerAdapter.IntroPagerAdapterListener
    }

    ///////////////////////////////////////////////////////////////////////////
    // Override methods
    ///////////////////////////////////////////////////////////////////////////

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        val portalApiClient = PortalApiClient.getInstance()

        val rootView = inflater.inflate(pageType.layout, container, false)

        when (pageType) {
            // Shows the user's full name for confirmation.
            PageType.IDENTITY_CONFIRMATION -> {
                val userNameTextView =
                    rootView.findViewById<TextView>(R.id.name_textView)
                userNameTextView.text = portalApiClient.firstName + " " + portalApiClient.lastName + "."
            }
            // Users data is used in the title of this page.
            // We need two different checkboxes to validate data recording consent
            PageType.DATA_RECORDING -> {
                val uiCheckboxCGU = rootView.findViewById<CheckBox>(R.id.checkbox_1)
                val uiCheckboxIdentity = rootView.findViewById<CheckBox>(R.id.checkbox_2)

                val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(MyApp.context)

                // The saved states are read under the names of the TERMS_AND_CONDITIONS and
                // IDENTITY_CONFIRMATION entries, so boxes checked earlier come back checked when
                // the view is rebuilt. Missing keys read as false.
                uiCheckboxCGU.isChecked = sharedPreferences.getBoolean(PageType.TERMS_AND_CONDITIONS.name,false)
                uiCheckboxIdentity.isChecked = sharedPreferences.getBoolean(PageType.IDENTITY_CONFIRMATION.name,false)

                uiCheckboxIdentity.setTextWithLink(getString(R.string.checkbox_2_text),"CGU") {
                    //Call CGU
                    logAnalyticsEvent("ON_CGU_LINK_CLICK")
                    // Flips the box. The listener is attached by the time this runs, so the new
                    // state is saved and reported like a manual check.
                    uiCheckboxIdentity.toggle()
                    EmbeddedWebView.show(
                        activity!!,
                        "https://docs.example/v2/drivers/CGU.pdf"
                    )
                }

                // One listener serves both boxes and tells them apart by comparing the view. Its
                // name shadows the fragment's listener field, which is why the field is reached
                // through this@IntroPagerFragment below.
                val listener = CompoundButton.OnCheckedChangeListener { buttonView, isChecked ->
                    if(buttonView==uiCheckboxCGU)
                        sharedPreferences.edit().putBoolean(PageType.TERMS_AND_CONDITIONS.name, isChecked).apply()
                    else if(buttonView==uiCheckboxIdentity)
                        sharedPreferences.edit().putBoolean(PageType.IDENTITY_CONFIRMATION.name, isChecked).apply()

                    // The next button is enabled only when both boxes are checked. Without a
                    // listener, the change is still saved but no button update is sent.
                    this@IntroPagerFragment.listener?.nextButtonStateChanged(uiCheckboxCGU.isChecked && uiCheckboxIdentity.isChecked)
                }

                // The listeners are attached only after the saved states are applied, so restoring
                // them fires no callback. This page sends no next-button state until the user
                // changes a box.
                uiCheckboxCGU.setOnCheckedChangeListener(listener)
                uiCheckboxIdentity.setOnCheckedChangeListener(listener)

                val helloTextView = rootView.findViewById<TextView>(R.id.hello_textView)
                // The full name is passed as the format argument of data_usage_details.
                helloTextView.text = (portalApiClient.firstName + " " + portalApiClient.lastName).let {
                    getString(R.string.data_usage_details, it)
                }
            }
            PageType.TERMS_AND_CONDITIONS -> {
                val textViewTermsAndConditions = rootView.findViewById<TextView>(R.id.text_textView)
                textViewTermsAndConditions.setTextWithLink(getString(R.string.terms_and_conditions_details1),"ICI"){
                    EmbeddedWebView.show(
                        activity!!,
                        "https://docs.example/v2/drivers/CGU.pdf"
                    )
                }
            }

            PageType.REGISTRATION_FINISHED -> {
                val trackingTextView = rootView.findViewById<TextView>(R.id.tv_tracking_link)
                // The URL and tracking number are read when the link is clicked, so a URL
                // refreshed by the call below is used once it has arrived. The two are joined by
                // plain concatenation.
                trackingTextView.setOnClickListener {
                    logAnalyticsEvent("CLICKED_ON_TRACKING_PACKAGE")
                    EmbeddedWebView.show(
                        activity!!,
                        PrefUtil.trackingUrl+PrefUtil.trackingNumber
                    )
                }

                // Refresh the tracking URL from the tenant setting, falling back to its default value
                portalApiClient.getTrackingUrl(ServiceCallback<ServiceResponse<TenantSetting>> { serviceResponse->
                    if(serviceResponse.isSuccessful){
                        // value wins over defaultValue. If both are null or empty, or the call
                        // fails, the stored URL stays unchanged. For example, an empty value with
                        // a non-empty defaultValue stores defaultValue.
                        val tenantSetting=serviceResponse.result
                        tenantSetting?.let {
                            if(!it.value.isNullOrEmpty()){
                                PrefUtil.trackingUrl=tenantSetting.value!!
                            }
                            else if(!it.defaultValue.isNullOrEmpty()){
                                PrefUtil.trackingUrl=tenantSetting.defaultValue!!
                            }
                        }
                    }
                })

                // Reported at once, without waiting for the tracking URL response.
                listener?.nextButtonStateChanged(pageType.defaultNextButtonState)
            }

            else -> {
                // Reached by the three introduction pages and by the identity and terms pages, all
                // of which report true.
                listener?.nextButtonStateChanged(pageType.defaultNextButtonState)
            }
        }

        return rootView
    }

    ///////////////////////////////////////////////////////////////////////////
    // Public methods
    ///////////////////////////////////////////////////////////////////////////

    fun setListener(listener: IntroPagerAdapter.IntroPagerAdapterListener) {
        // Replaces any listener chosen in onCreate. The state reports made in onCreateView go to
        // whichever listener is set at that moment.
        this.listener = listener
    }
}
