/*
 * Base activity that places each subclass's layout inside a shared toolbar frame. onCreate sets
 * the frame layout, inflates contentLayoutResId into its contentLayout container, and then
 * configures the toolbar from the subclass's overridable properties: the help button, a title or
 * the logo, and the back button.
 */
package com.veldevan.mamba

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.annotation.DrawableRes
import androidx.annotation.LayoutRes
import androidx.annotation.StringRes

import com.veldevan.mamba.login.ProblemActivity

/**
 * This class loads an action bar into use. Used by various Activities in the app.
 */
abstract class OldActionBarActivity : AbsActivity() {

    @get:LayoutRes
    protected abstract val contentLayoutResId: Int
    /**
     * 0 keeps the back button's image from the layout.
     */
    @DrawableRes
    protected open val backBtnResId = 0
    /**
     * 0 shows the logo view instead of a title.
     */
    @StringRes
    protected open val titleResId = 0
    protected open val showHelpButton = false
    protected open var showBackButton = true
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_old_action_bar)
        // Passing the container as root attaches the inflated views to it; this must follow
        // setContentView so the container can be found.
        layoutInflater.inflate(contentLayoutResId, findViewById(R.id.contentLayout))
        setupActionBar()
    }

    private fun setupActionBar() {
        setSupportActionBar(findViewById(R.id.toolbar))
        invalidateBackBtn()
        if (showHelpButton) {
            val helpButton = findViewById<TextView>(R.id.actionBarHelpButton)
            helpButton.visibility = View.VISIBLE
            helpButton.setOnClickListener {
                val i = Intent(this, ProblemActivity::class.java)
                // ProblemActivity receives the layout id of the screen that opened it.
                i.putExtra("EXTRA_CONTENT_LAYOUT_RES_ID", contentLayoutResId)
                startActivity(i)
            }
        } else {
            val helpButton = findViewById<TextView>(R.id.actionBarHelpButton)
            helpButton.visibility = View.GONE
        }
        if (titleResId != 0) {
            findViewById<View>(R.id.actionBarLogoView).visibility = View.GONE
            findViewById<View>(R.id.actionBarTitleView).visibility = View.VISIBLE
            (findViewById<View>(R.id.actionBarTitleView) as TextView).setText(titleResId)
        } else {
            findViewById<View>(R.id.actionBarLogoView).visibility = View.VISIBLE
            findViewById<View>(R.id.actionBarTitleView).visibility = View.GONE
        }
    }

    /**
     * A non-null argument overwrites showBackButton, so later calls without an argument keep that
     * choice; null only reapplies the stored state.
     */
    protected fun invalidateBackBtn(show: Boolean? = null) {
        if (show != null) {
            showBackButton = show
        }
        if (showBackButton) {
            val backButton = findViewById<ImageView>(R.id.actionBarBackButton)
            backButton.visibility = View.VISIBLE
            if (backBtnResId != 0) {
                backButton.setImageResource(backBtnResId)
            }
            backButton.setOnClickListener { onBackPressed() }
        } else {
            val backButton = findViewById<ImageView>(R.id.actionBarBackButton)
            backButton.visibility = View.GONE
        }
    }
}
