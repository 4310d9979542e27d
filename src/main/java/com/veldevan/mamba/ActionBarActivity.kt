/*
 * Base for screens that share one toolbar frame: onCreate sets that frame, inflates the subclass's
 * contentLayoutResId into its contentLayout container, then configures the toolbar from the
 * overridable properties. Title and help-button settings take effect only at creation, while
 * invalidateBackBtn can show or hide the back button later.
 */
package com.veldevan.mamba

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.veldevan.mamba.login.ProblemActivity
import kotlinx.android.synthetic.main.activity_action_bar.*

abstract class ActionBarActivity : AbsActivity() {

    protected open var showBackButton: Boolean = true
    // Zero keeps the back button's default image; any other value replaces it.
    protected open val backBtnResId: Int = 0
    protected open val showHelpButton: Boolean = false
    protected open val titleResId: Int = 0

    protected abstract val contentLayoutResId: Int

    /**
     * Return optional message to catch problems on a precise step
     */
    protected open val problemHiddenMessage: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_action_bar)

        // Must run after setContentView, because the contentLayout container exists only once the
        // frame layout is set.
        layoutInflater.inflate(contentLayoutResId,
                findViewById(com.macif.drivers.R.id.contentLayout) as ViewGroup)

        setupActionBar()
    }

    private fun setupActionBar() {

        setSupportActionBar(toolbar)

        invalidateBackBtn()

        if (showHelpButton) {
            actionBarHelpButton.visibility = View.VISIBLE
            actionBarHelpButton.setOnClickListener {
                val intent = Intent(this@ActionBarActivity, ProblemActivity::class.java)
                // The help screen receives this screen's layout id and hidden message, both read
                // when the button is clicked.
                intent.putExtra("EXTRA_CONTENT_LAYOUT_RES_ID", contentLayoutResId)
                intent.putExtra("EXTRA_HIDDEN_MESSAGE", problemHiddenMessage)
                startActivity(intent)
            }
        }
        else {
            actionBarHelpButton.visibility = View.GONE
        }

        if (titleResId != 0) {
            actionBarLogoView.visibility = View.GONE
            actionBarTitleView.visibility = View.VISIBLE
            actionBarTitleView.setText(titleResId)
        }
        else {
            actionBarLogoView.visibility = View.VISIBLE
            actionBarTitleView.visibility = View.GONE
        }
    }

    // A non-null argument overwrites showBackButton before visibility is reapplied, while null
    // only reapplies the stored value; for example, invalidateBackBtn(false) hides the button, and
    // later calls without an argument keep it hidden.
    protected fun invalidateBackBtn(show: Boolean? = null) {
        if (show != null) {
            showBackButton = show
        }

        if (showBackButton) {
            actionBarBackButton.visibility = View.VISIBLE
            if (backBtnResId != 0) {
                actionBarBackButton.setImageResource(backBtnResId)
            }
            actionBarBackButton.setOnClickListener {
                onBackPressed()
            }
        }
        else {
            actionBarBackButton.visibility = View.GONE
        }
    }
}
