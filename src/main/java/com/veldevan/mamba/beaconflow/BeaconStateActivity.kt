/*
 * Offers two mutually exclusive options whose only effect is to swap checkbox images. Tapping
 * either container ticks its own box and unticks the other.
 */
package com.veldevan.mamba.beaconflow

import android.os.Bundle
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import com.veldevan.mamba.ActionBarActivity
import com.veldevan.mamba.R

class BeaconStateActivity : ActionBarActivity() {

    override val contentLayoutResId: Int = R.layout.activity_beacon_state

    override var showBackButton: Boolean = true

    override val showHelpButton: Boolean = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setClickListeners()
    }

    private fun setClickListeners() {
        // Both drawables are loaded once and shared by the two listeners. The selection lives only
        // in the images, so no field records which option was chosen.
        val checkboxOption = ContextCompat.getDrawable(this, R.drawable.ic_checkbox_option)
        val checkboxCheckedOption = ContextCompat.getDrawable(this, R.drawable.ic_checkbox_option_checked)

        // The listener sets the image rather than toggling it, so tapping option one twice leaves
        // it ticked.
        findViewById<ConstraintLayout>(R.id.optionOneContainer).setOnClickListener {
            findViewById<ImageView>(R.id.checkboxOptionOne).setImageDrawable(checkboxCheckedOption)
            findViewById<ImageView>(R.id.checkboxOptionTwo).setImageDrawable(checkboxOption)
        }

        findViewById<ConstraintLayout>(R.id.optionTwoContainer).setOnClickListener {
            findViewById<ImageView>(R.id.checkboxOptionTwo).setImageDrawable(checkboxCheckedOption)
            findViewById<ImageView>(R.id.checkboxOptionOne).setImageDrawable(checkboxOption)
        }
    }
}
