/*
 * Shows a horizontal level bar whose fill width and gradient follow progress between min and max,
 * with an optional text label. The constructor inflates a layout holding the bar image and the
 * label. After that, assigning min, progress, max or label re-runs invalidateView. It samples
 * colors from a gradient bitmap, places the label, and restarts one shared animator. The animator
 * grows the image's width from zero to the computed width after a one-second delay.
 */
package com.veldevan.mamba.view

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.util.TypedValue
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.veldevan.mamba.R

class LevelProgressBar @JvmOverloads constructor(context: Context?, attrs: AttributeSet?) :
    RelativeLayout(context, attrs) {
    /**
     * Each setter calls invalidateView, but the initial values below don't, so nothing is drawn
     * until a property is assigned.
     */
    var min = 0
        set(value) {
            field = value
            invalidateView()
        }

    var progress = 0
        set(value) {
            field = value
            invalidateView()
        }

    var max = 100
        set(value) {
            field = value
            invalidateView()
        }

    /**
     * Colors are read along this bitmap's middle row, at an x set by the progress fraction.
     */
    private val gradientBitmap = BitmapFactory.decodeResource(resources, R.drawable.level_gradient)
    /**
     * Only centerColor and endColor are resampled, so the bar's left end always keeps this color.
     */
    private var startColor = Color.rgb(160, 200, 25)
    private var centerColor = Color.rgb(0, 155, 225)
    private var endColor = Color.rgb(0, 115, 190)

    var label: String? = null
        set(value) {
            field = value
            invalidateView()
        }

    /**
     * The animated value is a width in pixels. Each update writes it into the bar image's layout
     * params.
     */
    private val animator = ValueAnimator.ofInt(0, 100).apply {
        duration = 500
        addUpdateListener {
            findViewById<ImageView>(R.id.progressImage).apply {
                val params = findViewById<ImageView>(R.id.progressImage).layoutParams
                params.width = it.animatedValue as Int
                layoutParams = params
            }
        }
        startDelay = 1000
    }

    init {
        inflate(context, R.layout.view_level_progress_bar, this)
    }

    /**
     * For progress 50, min 0, max 100 and a bitmap 201 px wide, endColor comes from x = 50*200/100
     * = 100 and centerColor from x = 50*200/200 = 50.
     */
    private fun invalidateView() {
        // Sample the gradient at the current progress and at half of it
        endColor = gradientBitmap.getPixel(
            (progress * (gradientBitmap.width - 1)) / (max - min),
            gradientBitmap.height / 2
        )
        centerColor = gradientBitmap.getPixel(
            (progress * (gradientBitmap.width - 1)) / ((max - min) * 2),
            gradientBitmap.height / 2
        )

        // This uses the view's current width, so a 400 px view at progress 50 of 100 gives 200 px.
        val progressImageWidth = progress * (width) / (max - min)
        val gradientDrawable = (findViewById<ImageView>(R.id.progressImage).drawable as GradientDrawable)
        gradientDrawable.colors = IntArray(3).apply {
            set(0, startColor)
            set(1, centerColor)
            set(2, endColor)
        }
        val label = label
        if (label != null) with(findViewById<TextView>(R.id.pointsLabel)) {
            val labelMargin = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                10f,
                resources.displayMetrics
            )
            // RelativeLayout params keep earlier rules, so each branch clears the opposite rule by
            // passing 0 before adding its own.
            val params = layoutParams as LayoutParams
            // Keep the label inside the bar when it fits, otherwise center it
            if (labelMargin + paint.measureText(label) < progressImageWidth) {
                params.addRule(CENTER_HORIZONTAL, 0)
                params.addRule(ALIGN_RIGHT, R.id.progressImage)
                params.rightMargin = labelMargin.toInt()
            } else {
                params.addRule(ALIGN_RIGHT, 0)
                params.addRule(CENTER_HORIZONTAL)
                params.rightMargin = 0
            }
            layoutParams = params
            text = label
        }
        // Cancelling first stops a pending or running animation from overwriting the new target.
        // Each update then regrows the bar from 0.
        animator.cancel()
        animator.setIntValues(0, progressImageWidth)
        animator.start()
    }
}
