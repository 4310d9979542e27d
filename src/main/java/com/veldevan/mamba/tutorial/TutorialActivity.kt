/*
 * Four-slide onboarding built on AppIntro custom layout fragments, with the system back button
 * locked, skip disabled and the separator hidden. Navigation colours switch between colorAccent on
 * the first slide and colorPrimaryDark on later ones. Pressing done opens AfterTutorialActivity,
 * finishes this screen and records in PreferencesHelper that the tutorial was finished.
 */
package com.veldevan.mamba.tutorial

import android.content.Intent
import android.os.Bundle
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.github.appintro.AppIntro
import com.github.appintro.AppIntroCustomLayoutFragment
import com.veldevan.mamba.R
import com.veldevan.portalapiclient.PreferencesHelper

class TutorialActivity : AppIntro() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        addSlide(AppIntroCustomLayoutFragment.newInstance(R.layout.fragment_tutorial_one))
        addSlide(AppIntroCustomLayoutFragment.newInstance(R.layout.fragment_tutorial_two))
        addSlide(AppIntroCustomLayoutFragment.newInstance(R.layout.fragment_tutorial_three))
        addSlide(AppIntroCustomLayoutFragment.newInstance(R.layout.fragment_tutorial_four))
        isSystemBackButtonLocked = true
        // Sets the first slide's colours up front rather than waiting for a page change.
        setGreenIndicator()
        hideNotRelevantViews()
    }

    private fun hideNotRelevantViews() {
        showSeparator(false)
        isSkipButtonEnabled = false
    }

    /**
     * Position 0 gets the accent colours and any later position the primary dark ones, so swiping
     * back to the first slide restores them.
     */
    override fun onPageSelected(position: Int) {
        super.onPageSelected(position)
        if (position > 0) {
            setBlueIndicator()
        } else {
            setGreenIndicator()
        }
    }

    private fun setGreenIndicator() {
        setNextArrowColor(ContextCompat.getColor(this, R.color.colorAccent))
        setColorDoneText(ContextCompat.getColor(this, R.color.colorAccent))
        // The selected dot uses the scheme colour; unselected dots use indicator_unselected in
        // both schemes.
        setIndicatorColor(ContextCompat.getColor(this, R.color.colorAccent), ContextCompat.getColor(this, R.color.indicator_unselected))
    }

    private fun setBlueIndicator() {
        setNextArrowColor(ContextCompat.getColor(this, R.color.colorPrimaryDark))
        setColorDoneText(ContextCompat.getColor(this, R.color.colorPrimaryDark))
        setIndicatorColor(ContextCompat.getColor(this, R.color.colorPrimaryDark), ContextCompat.getColor(this, R.color.indicator_unselected))
    }

    override fun onDonePressed(currentFragment: Fragment?) {
        super.onDonePressed(currentFragment)
        openAfterTutorialScreen()
        // The flag is written only in this done handler, after the next screen has been started.
        PreferencesHelper.getInstance().storeTutorialFinished(true)
    }

    private fun openAfterTutorialScreen() {
        startActivity(Intent(this@TutorialActivity, AfterTutorialActivity::class.java))
        finish()
    }
}
