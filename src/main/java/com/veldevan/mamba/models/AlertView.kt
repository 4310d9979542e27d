package com.veldevan.mamba.models

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.veldevan.mamba.AbsActivity
import com.veldevan.mamba.MyApp
import com.veldevan.mamba.R
import java.io.Serializable

/**
 * [AbsActivity] that display a modal alert-style window.
 * Can display a title, description, image or badge.
 * Options to show one or two buttons.
 */
class AlertView : AbsActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.view_alert_view)

        // Depending on gravity, position view bottom or centered
        val gravity = intent.getIntExtra(GRAVITY_KEY, Gravity.BOTTOM)
        // Only CENTER moves the body. Any other gravity keeps the layout's own placement. Clearing
        // ALIGN_PARENT_BOTTOM with 0 matters because RelativeLayout applies both rules if both are
        // set.
        if (gravity == Gravity.CENTER) {
            val alertBody = findViewById<RelativeLayout>(R.id.alert_body)
            (alertBody.layoutParams as? RelativeLayout.LayoutParams)?.also { params ->
                params.rules[RelativeLayout.ALIGN_PARENT_BOTTOM] = 0
                params.rules[RelativeLayout.CENTER_IN_PARENT] = RelativeLayout.TRUE
            }
        }

        // Ok button -> close alert
        findViewById<Button>(R.id.ok_button).apply {
            // No result is set here. A caller that used startActivityForResult receives Activity's
            // default RESULT_CANCELED from this button.
            setOnClickListener { closeAnimated() }
        }

        // Setup cancel button to finish activity & set result
        findViewById<Button>(R.id.cancel_button).setOnClickListener {
            setResult(Activity.RESULT_CANCELED)
            closeAnimated()
        }

        // Setup yes button to finish activity & set result
        findViewById<Button>(R.id.yes_button).setOnClickListener {
            setResult(Activity.RESULT_OK)
            closeAnimated()
        }

        val okButtonTitle = intent.getStringExtra(OK_BUTTON_TITLE_KEY)
        val cancelButtonTitle = intent.getStringExtra(CANCEL_BUTTON_TITLE_KEY)
        // Two buttons need both titles non-empty. If either is missing, only the ok button shows,
        // with the ok title, which may be null and so leave the button blank.
        if (okButtonTitle.isNullOrEmpty() || cancelButtonTitle.isNullOrEmpty()) {
            // Display one button
            findViewById<LinearLayout>(R.id.dual_button_layout).visibility = View.GONE
            findViewById<Button>(R.id.ok_button).visibility = View.VISIBLE
            findViewById<Button>(R.id.ok_button).text = intent.getStringExtra(OK_BUTTON_TITLE_KEY)
        } else {
            // Display two buttons
            findViewById<LinearLayout>(R.id.dual_button_layout).visibility = View.VISIBLE
            findViewById<Button>(R.id.ok_button).visibility = View.GONE
            // In two-button mode the ok title goes on the yes button, which returns RESULT_OK.
            findViewById<Button>(R.id.yes_button).text = intent.getStringExtra(OK_BUTTON_TITLE_KEY)
            findViewById<Button>(R.id.cancel_button).text = intent.getStringExtra(CANCEL_BUTTON_TITLE_KEY)
        }

        // Setup title
        findViewById<TextView>(R.id.title_textView).text = intent.getStringExtra(TITLE_KEY)

        // Setup details
        findViewById<TextView>(R.id.details_textView).text = intent.getStringExtra(DETAILS_KEY)

        // Setup image icon
        when (val imageRes = intent.getIntExtra(IMAGE_KEY, 0)) {
            // USE_DEFAULT_IMAGE is a marker, not a resource id, and keeps the layout's own image.
            // A null image reaches here as 0 and hides the view. Any other value is loaded as a
            // drawable resource id.
            USE_DEFAULT_IMAGE -> {
                findViewById<ImageView>(R.id.imageView).visibility = View.VISIBLE
            }
            0 -> {
                findViewById<ImageView>(R.id.imageView).visibility = View.GONE
            }
            else -> {
                findViewById<ImageView>(R.id.imageView).setImageDrawable(
                    ContextCompat.getDrawable(
                        MyApp.context,
                        imageRes
                    )
                )
            }
        }

        // Setup badge icon
        val badgeUrl = intent.getStringExtra(BADGE_KEY)
        // The badge view is shown only when a url was passed. If loading fails, the placeholder
        // stays in its place.
        badgeUrl?.also {
            findViewById<ImageView>(R.id.badge_icon).visibility = View.VISIBLE

            // Apply badge image
            Glide.with(this)
                .load(it)
                .apply(RequestOptions().placeholder(R.drawable.placeholder).error(R.drawable.placeholder))
                .into(findViewById(R.id.badge_icon))
        }

        // Fade in background
        val anim = AlphaAnimation(0.0f, 1.0f)
        anim.duration = 300
        // fillAfter keeps full opacity once the 300 ms fade ends instead of snapping back.
        anim.fillAfter = true
        findViewById<RelativeLayout>(R.id.content_view).startAnimation(anim)
    }

    /**
     * Back goes through the same fade and sets no result, so a caller waiting for a result gets
     * RESULT_CANCELED.
     */
    override fun onBackPressed() {
        closeAnimated()
    }

    /**
     * finish() waits for the fade to end. overridePendingTransition(0, 0) then stops the system
     * exit animation from playing on top of it.
     */
    private fun closeAnimated() {
        val anim = AlphaAnimation(1.0f, 0.0f)
        anim.duration = 300
        anim.fillAfter = true
        anim.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationRepeat(animation: Animation?) { /* do nothing*/ }
            override fun onAnimationStart(animation: Animation?) { /* do nothing*/ }

            override fun onAnimationEnd(animation: Animation?) {
                finish()
                overridePendingTransition(0, 0)
            }
        })
        findViewById<RelativeLayout>(R.id.content_view).startAnimation(anim)
    }

    companion object {
        const val ACCEPT_REQUEST = 0x4BC

        /**
         * Show an [AlertView] in a given [context] ([Activity]) with a [title] [String], a [details] [String] and a button with label [buttonTitle] [String].
         * You can also provide an optional [image] that will be displayed in the view.
         */
        fun show(
            context: Activity,
            title: String?,
            details: String?,
            buttonTitle: String,
            image: Int?
        ) {
            // A null image is stored as a null extra and read back as 0, which hides the image.
            show(context, null, title, details, buttonTitle, null, image)
        }

        /**
         * Show an [AlertView] in a given [context] ([Activity]) with a [title] [String], a [details] [String] and a button with label [buttonTitle] [String].
         * You can also define an optional [gravity] that will determine view position in screen.
         */
        fun show(
            context: Activity,
            title: String?,
            details: String?,
            buttonTitle: String,
            gravity: Int = Gravity.BOTTOM
        ) {
            show(context, null, title, details, buttonTitle, null, gravity = gravity)
        }

        /**
         * Show an [AlertView] in a given [context] ([Activity]) with a [title] [String], a [details] [String] and a button with label [buttonTitle] [String], for a result with [requestCode].
         */
        fun showForResult(
            context: Activity,
            requestCode: Int,
            title: String?,
            details: String?,
            buttonTitle: String
        ) {
            // With no cancel title this is one-button mode, whose ok button sets no result. The
            // caller therefore always receives RESULT_CANCELED.
            show(context, requestCode, title, details, buttonTitle, null)
        }

        /**
         * Show an [AlertView] in a given [context] ([Activity]) with a [title] [String], a [details] [String] and two buttons, one with label [acceptButtonTitle] [String] and other with label [cancelButtonTitle]] [String].
         */
        fun showWithTwoButtons(
            context: Activity,
            requestCode: Int,
            title: String?,
            details: String?,
            cancelButtonTitle: String,
            acceptButtonTitle: String
        ) {
            // Both titles must be non-empty to get two buttons. The accept title becomes the yes
            // button (RESULT_OK).
            show(context, requestCode, title, details, acceptButtonTitle, cancelButtonTitle)
        }

        /**
         * Show an [AlertView] in a given [context] ([Activity]) with a [title] [String], a [details] [String] and a button with label [buttonTitle] [String] and a badge.
         */
        fun showBadge(
            context: Activity,
            title: String?,
            details: String?,
            buttonTitle: String,
            badge: String?
        ) {
            show(context, null, title, details, buttonTitle, null, badge = badge)
        }

        /**
         * Show an [AlertView] in a given [context] ([Activity]) with a [title] [String], a [details] [String] and two buttons, one with label [acceptButtonTitle] [String] and other with label [cancelButtonTitle]] [String].
         */
        fun showForResult(
            context: Activity,
            requestCode: Int,
            title: String?,
            details: String?,
            acceptButtonTitle: String,
            cancelButtonTitle: String
        ) {
            // Same as showWithTwoButtons, but the accept title comes before the cancel title.
            show(
                context,
                requestCode,
                title,
                details,
                acceptButtonTitle,
                cancelButtonTitle
            )
        }

        private fun show(
            context: Activity,
            requestCode: Int?,
            title: String?,
            details: String?,
            okButtonTitle: String?,
            cancelButtonTitle: String?,
            image: Int? = USE_DEFAULT_IMAGE,
            badge: String? = null,
            gravity: Int = Gravity.BOTTOM
        ) {
            val intent = Intent(context, AlertView::class.java).apply {
                // Null title or details are stored as "", so the TextViews never receive null.
                putExtra(TITLE_KEY, title ?: "")
                putExtra(DETAILS_KEY, details ?: "")
                putExtra(OK_BUTTON_TITLE_KEY, okButtonTitle)
                putExtra(CANCEL_BUTTON_TITLE_KEY, cancelButtonTitle)
                // The cast lets a null image go through putExtra. A non-null Int is stored boxed,
                // so getIntExtra can read it.
                putExtra(IMAGE_KEY, image as Serializable?)
                putExtra(BADGE_KEY, badge)
                putExtra(GRAVITY_KEY, gravity)
            }
            // Without a request code, no result is delivered to the caller.
            if (requestCode != null) {
                context.startActivityForResult(intent, requestCode)
            } else {
                context.startActivity(intent)
            }
        }

        private const val TITLE_KEY = "TITLE_KEY"
        private const val DETAILS_KEY = "DETAILS_KEY"
        private const val OK_BUTTON_TITLE_KEY = "OK_BUTTON_TITLE_KEY"
        private const val CANCEL_BUTTON_TITLE_KEY = "CANCEL_BUTTON_TITLE_KEY"
        private const val IMAGE_KEY = "IMAGE_KEY"
        private const val BADGE_KEY = "BADGE_KEY"
        private const val GRAVITY_KEY = "GRAVITY_KEY"
        private const val USE_DEFAULT_IMAGE = 100
    }
}
