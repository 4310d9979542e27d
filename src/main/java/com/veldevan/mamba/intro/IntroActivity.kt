/*
 * Runs a step-by-step onboarding flow in which each instance of this activity shows the pages of
 * one ScreenGroup in a ViewPager. The intent's group type selects a list of groups, and its index
 * selects the group within that list. Finishing a group either starts a new instance with the
 * index advanced or, on the last group, runs that type's final action: opening a web guide, saving
 * a flag and moving to the next activity, or registering through PortalApiClient. Scrolling calls
 * updateUI, which restyles the next and back buttons from the current PageType. Pages can also
 * toggle the next button through the adapter listener, and the user and password extras are passed
 * on to each new instance.
 */
package com.veldevan.mamba.intro

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.content.Intent
import android.os.Bundle
import android.preference.PreferenceManager
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import androidx.core.content.ContextCompat
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.veldevan.mamba.AbsActivity
import com.veldevan.mamba.R
import com.veldevan.mamba.login.ContactInfoActivity
import com.veldevan.mamba.models.EmbeddedWebView
import com.veldevan.mamba.tutorial.AfterTutorialActivity
import com.veldevan.mamba.utils.logAnalyticsEvent
import com.veldevan.mamba.utils.showServiceErrorToast
import com.veldevan.portalapiclient.PortalApiClient
import com.veldevan.portalapiclient.ServiceCallback
import com.veldevan.portalapiclient.ServiceResponse
import com.veldevan.portalapiclient.models.InsuredPerson

class IntroActivity : AbsActivity(), IntroPagerAdapter.IntroPagerAdapterListener {

    /**
     * Index into the list returned by getCurrentScreenGroup; it is 0 when the extra is absent. For
     * T_AND_C_TYPE, 0 is IDENTITY_CONFIRMATION and 1 is TERMS_AND_CONDITIONS.
     */
    private var activityIndex: Int = 0
    /**
     * Any null or unrecognised value falls through to getScreensGroups.
     */
    private var groupType: String? = null
    private var nextButton: Button? = null
    private var backButton: Button? = null
    private var pagerAdapter: PagerAdapter? = null
    private var viewPager: ViewPager? = null
    /**
     * The user and password are only read from the intent and then forwarded, either to the next
     * instance or to registerWithInvitation.
     */
    private var user: String? = null
    private var password: String? = null
    private var currentScreenGroup: ScreenGroup? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_intro)
        user = intent.getStringExtra("KEY_USER")
        password = intent.getStringExtra("KEY_PASSWORD")
        activityIndex = intent.getIntExtra(ACTIVITY_INDEX, 0)
        groupType = intent.getStringExtra(GROUP_TYPE)
        // An index past the end of the list throws; for example, index 1 with
        // REGISTRATION_FINISHED_TYPE fails because that list has one group.
        currentScreenGroup = getCurrentScreenGroup()[activityIndex]

        val dotsTabLayout = findViewById<TabLayout>(R.id.dots)
        val notScrollView: ViewPager?
        // Picks the scrollable or the non-scrollable pager for this screen group; the other one is hidden
        if (currentScreenGroup!!.scrollableViewPager) {
            viewPager = findViewById(R.id.pager)
            notScrollView = findViewById(R.id.pagerNotScroll)
            dotsTabLayout.setupWithViewPager(viewPager, true)
            dotsTabLayout.visibility = View.VISIBLE
        } else {
            viewPager = findViewById(R.id.pagerNotScroll)
            notScrollView = findViewById(R.id.pager)
            dotsTabLayout.visibility = View.GONE
        }

        viewPager?.visibility = View.VISIBLE
        notScrollView?.visibility = View.GONE

        pagerAdapter = IntroPagerAdapter(supportFragmentManager, currentScreenGroup!!.screens, this)
        viewPager?.adapter = pagerAdapter

        // updateUI runs on every scroll callback, so button styling follows currentItem while the
        // pager moves.
        viewPager?.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                updateUI()
            }

            override fun onPageSelected(position: Int) {
            }

            override fun onPageScrollStateChanged(state: Int) {
            }
        })

        nextButton = findViewById(com.macif.drivers.R.id.next_button)
        // Clicks normally go through onNextClicked, which itself calls onFinishClicked when the
        // pager is on the group's last page.
        nextButton?.setOnClickListener {
            if (getCurrentScreenGroup()[activityIndex].screens.size == viewPager!!.currentItem -1) {
                onFinishClicked()
            } else {
                onNextClicked()
            }
        }

        backButton = findViewById(com.macif.drivers.R.id.back_button)
        backButton?.setOnClickListener { onBackClicked() }

        // The first call styles the buttons for page 0 before any scroll event has happened.
        if (viewPager != null) {
            updateUI()
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>,
                                            grantResults: IntArray){
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Request code 0 advances to the next page whatever grantResults holds.
        if(requestCode==0){
            onNextClicked()
        }
    }

    /**
     * For example, in a non-scrollable group with a single page whose back button is hidden,
     * system back does nothing.
     */
    override fun onBackPressed() {
        if (!currentScreenGroup!!.screens[viewPager!!.currentItem].backButtonAvailable) {
            if (!currentScreenGroup!!.scrollableViewPager || viewPager!!.currentItem == 0) {
                // back is ignored on pages without a back button unless a previous page can be scrolled to
                return
            }
        }
        onBackClicked()
    }
    /**
     * A new list is built on each call, and the group at activityIndex is the one this instance
     * shows.
     */
    private fun getCurrentScreenGroup(): List<ScreenGroup> {
        return when (groupType) {
            REGISTRATION_FINISHED_TYPE -> getRegistrationFinishedGroups()
            INTRODUCTION_TO_APP_TYPE -> getIntroductionToAppScreensGroups()
            T_AND_C_TYPE -> getTermsAndConditionsScreenGroups()
            else -> getScreensGroups()
        }
    }

    private fun getIntroductionToAppScreensGroups(): ArrayList<ScreenGroup> {
        return arrayListOf(ScreenGroup.INTRODUCTION_TO_APP)
    }

    private fun getRegistrationFinishedGroups(): ArrayList<ScreenGroup> {
        return arrayListOf(ScreenGroup.REGISTRATION_FINISHED)
    }

    private fun getTermsAndConditionsScreenGroups(): ArrayList<ScreenGroup> {
        // T_AND_C_TYPE spans two activity instances: index 0 shows identity confirmation, and
        // index 1 shows the terms and data recording pages.
        return arrayListOf(ScreenGroup.IDENTITY_CONFIRMATION, ScreenGroup.TERMS_AND_CONDITIONS)
    }

    private fun getScreensGroups(): ArrayList<ScreenGroup> {
        return arrayListOf(ScreenGroup.INTRODUCTION_TO_APP)
    }

    /**
     * On page 0 this finishes with a slide-out animation; otherwise it moves back one page, never
     * below 0.
     */
    private fun onBackClicked() {
        if (viewPager!!.currentItem == 0) {
            finish()
            overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right)
        }
        viewPager?.run {
            currentItem = Math.max(currentItem - 1, 0)
        }
    }

    /**
     * For a group of three pages, item 1 moves to item 2, while item 2 (size - 1) triggers
     * onFinishClicked before the clamped move.
     */
    private fun onNextClicked() {
        if (viewPager!!.currentItem == currentScreenGroup!!.screens.size -1){
            onFinishClicked()
        }
        viewPager?.run {
            currentItem = Math.min(currentItem + 1, pagerAdapter?.count ?: 0)
        }
    }

    private fun onFinishClicked() {
        // Only the last group runs a type-specific action. For T_AND_C_TYPE at index 0, the list
        // size is 2, so a new instance is launched with index 1.
        if (activityIndex == getCurrentScreenGroup().size - 1) {
            when(groupType){
                // The embedded guide opens on top, and this activity stays open.
                REGISTRATION_FINISHED_TYPE -> {
                    logAnalyticsEvent("ON_INSTALL_TUTORIAL_LINK_CLICK")
                    EmbeddedWebView.show(this, "https://guide.example/v2/app/Guide%20d'installation/Guide_Installation.html")
                }
                INTRODUCTION_TO_APP_TYPE -> {
                    // Stores true under the INTRODUCTION_TO_APP_TYPE key in the default
                    // preferences, then hands off to AfterTutorialActivity and closes.
                    this.let {
                        PreferenceManager.getDefaultSharedPreferences(this).edit()
                                .putBoolean(INTRODUCTION_TO_APP_TYPE, true).apply()

                        val intent = Intent(this, AfterTutorialActivity::class.java)
                        startActivity(intent)
                        overridePendingTransition(R.anim.right_in, R.anim.left_out);
                        finish()
                    }
                }
                T_AND_C_TYPE -> {
                    // The progress bar shows until the callback arrives. On failure a toast
                    // appears and the user stays on the current page.
                    showProgress(true)
                    PortalApiClient.getInstance().registerWithInvitation(user, password, object: ServiceCallback<ServiceResponse<InsuredPerson>> {
                        override fun onResult(response: ServiceResponse<InsuredPerson>) {
                            showProgress(false)
                            if (response.isSuccessful ) {
                                // Resets the three page flags that updateUI reads to decide
                                // whether DATA_RECORDING's next button is enabled.
                                PreferenceManager.getDefaultSharedPreferences(this@IntroActivity).edit()
                                        .putBoolean(IntroPagerFragment.PageType.TERMS_AND_CONDITIONS.name, false)
                                        .putBoolean(IntroPagerFragment.PageType.IDENTITY_CONFIRMATION.name, false)
                                        .putBoolean(IntroPagerFragment.PageType.DATA_RECORDING.name, false)
                                        .apply()
                                val intent = Intent(this@IntroActivity, ContactInfoActivity::class.java)
                                startActivity(intent)
                                overridePendingTransition(R.anim.right_in, R.anim.left_out)
                                finish()
                            } else {
                                showServiceErrorToast(this@IntroActivity, response)
                            }
                        }
                    })
                }
            }
        } else {
            // This instance is not finished, so pressing back on page 0 of the new instance
            // returns here.
            val intent = Intent(this, IntroActivity::class.java)
            intent.putExtra(ACTIVITY_INDEX, activityIndex + 1)
            intent.putExtra(IntroActivity.GROUP_TYPE, groupType)
            intent.putExtra("KEY_USER", user)
            intent.putExtra("KEY_PASSWORD", password)
            startActivity(intent)
            overridePendingTransition(R.anim.right_in, R.anim.left_out);
        }
    }

    /**
     * INVISIBLE keeps the button's layout space, so the next button does not shift.
     */
    private fun setBackButtonAvailable(showButton: Boolean) {
        if(showButton) {
            backButton?.visibility = View.VISIBLE
        } else {
            backButton?.visibility = View.INVISIBLE
        }
    }

    /**
     * Derives every button property from the PageType at the pager's current item.
     */
    private fun updateUI() {
        val pageType = currentScreenGroup!!.screens[viewPager!!.currentItem]
        val nextButtonTitle = pageType.nextButtonTitle
        // The identity page title is a format string filled with the first and last name held by
        // PortalApiClient.
        val buttonTitleRId = if (nextButtonTitle == R.string.identity_button_title) {
            this.getString(nextButtonTitle, PortalApiClient.getInstance().firstName +
                    " " + PortalApiClient.getInstance().lastName)
        } else {
            this.getString(nextButtonTitle)
        }
        nextButton?.text = buttonTitleRId
        nextButton?.background = ContextCompat.getDrawable(this, pageType.buttonColor)
        nextButton?.setTextColor(ContextCompat.getColor(this, pageType.buttonTextColor))
        // Pages whose default state is true are always enabled, and DATA_RECORDING is enabled only
        // when both stored flags are true. Other pages keep whatever state the listener last set.
        if (pageType.defaultNextButtonState) {
            nextButton?.isEnabled = pageType.defaultNextButtonState
        } else {
            if (pageType == IntroPagerFragment.PageType.DATA_RECORDING) {
                val prefs = PreferenceManager.getDefaultSharedPreferences(this)
                val isTermsAndConditionsAccepted = prefs.getBoolean(IntroPagerFragment.PageType.TERMS_AND_CONDITIONS.name, false)
                val isIdentityConfirmationClicked = prefs.getBoolean(IntroPagerFragment.PageType.IDENTITY_CONFIRMATION.name, false)
                nextButtonStateChanged(isTermsAndConditionsAccepted && isIdentityConfirmationClicked)
            }
        }
        setBackButtonAvailable(pageType.backButtonAvailable)
    }

    /**
     * Called by pages through the adapter listener.
     */
    override fun nextButtonStateChanged(enabled: Boolean) {
        nextButton?.isEnabled = enabled
    }

    /**
     * Visibility is set immediately and again when the fade ends, and alpha animates over the
     * system's short animation time.
     */
    private fun showProgress(show: Boolean) {
        val shortAnimTime = resources.getInteger(android.R.integer.config_shortAnimTime)
        val progress = findViewById<ProgressBar>(R.id.progress)
        progress.visibility = if (show) View.VISIBLE else View.GONE
        findViewById<ProgressBar>(R.id.progress).animate().setDuration(shortAnimTime.toLong())
                .alpha(
                        if (show) 1f else 0f
                )
                .setListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) {
                        val progress = findViewById<ProgressBar>(R.id.progress)
                        progress.visibility = if (show) View.VISIBLE else View.GONE
                    }
                }
                )
    }

    companion object {
        /**
         * Intent key that onCreate reads and onFinishClicked writes when chaining to the next
         * group.
         */
        private const val ACTIVITY_INDEX = "ACTIVITY_INDEX"

        const val GROUP_TYPE = "GROUP_TYPE"
        const val REGISTRATION_FINISHED_TYPE = "REGISTRATION_FINISHED_TYPE"
        /**
         * Also used as a SharedPreferences key when the introduction is completed.
         */
        const val INTRODUCTION_TO_APP_TYPE = "INTRODUCTION_TO_APP_TYPE"
        const val T_AND_C_TYPE = "T_AND_C_TYPE"
    }

    /**
     * scrollableViewPager chooses the pager and whether the dots show, and the order of screens is
     * the page order.
     */
    enum class ScreenGroup(val scrollableViewPager: Boolean, val screens: List<IntroPagerFragment.PageType>) {
        INTRODUCTION_TO_APP(true, listOf(
                IntroPagerFragment.PageType.INTRODUCTION_TO_APP_1,
                IntroPagerFragment.PageType.INTRODUCTION_TO_APP_2,
                IntroPagerFragment.PageType.INTRODUCTION_TO_APP_3)),
        IDENTITY_CONFIRMATION(false, listOf(
                IntroPagerFragment.PageType.IDENTITY_CONFIRMATION)),
        REGISTRATION_FINISHED(false, listOf(
                IntroPagerFragment.PageType.REGISTRATION_FINISHED)),
        TERMS_AND_CONDITIONS(true, listOf(
                IntroPagerFragment.PageType.TERMS_AND_CONDITIONS,
                IntroPagerFragment.PageType.DATA_RECORDING));
    }
}
