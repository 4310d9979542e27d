package com.veldevan.mamba.models

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.util.TypedValue
import android.widget.ImageView
import android.widget.RelativeLayout
import androidx.annotation.DrawableRes
import androidx.core.content.ContextCompat
import com.veldevan.mamba.R

/**
 * Create a [RelativeLayout] with customizable background corner-radius and
 * background color.
 */
class BannerView : RelativeLayout {
    /** Corner radius of background */
    private var cornerRadius = 15f
    /** Color of background */
    private var backgroundColor = ContextCompat.getColor(context, R.color.light_grey)

    /** Icon [ImageView] of the [BannerView] */
    private var bannerIconView: ImageView? = null

    /**
     * @see [RelativeLayout]
     */
    constructor(context: Context) : super(context) {
        // This constructor skips configureView, so no rounded background is built until
        // setBackgroundColor or a corner radius is applied.
        init()
    }

    /**
     * @see [RelativeLayout]
     */
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        // init must run first: it sets bannerIconView, which setImage needs, and converts the
        // default radius to pixels.
        init()
        configureView(attrs)
    }

    /**
     * @see [RelativeLayout]
     */
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) :
        super(context, attrs, defStyleAttr) {
        init()
        configureView(attrs)
    }

    /**
     * Initialize the view
     */
    private fun init() {
        inflate(context, R.layout.banner_view, this)
        bannerIconView = findViewById(R.id.icon)
        cornerRadius = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, cornerRadius, resources.displayMetrics
        )
    }

    /**
     * Apply background color, corner radius and icon from the given [attrs].
     */
    private fun configureView(attrs: AttributeSet?) {
        val typedArray = context.theme.obtainStyledAttributes(
            attrs, R.styleable.BannerView, 0, 0
        )
        // Background color
        if (typedArray.hasValue(0)) {
            // The color is resolved once against the current drawable state. Later state changes
            // do not update it.
            typedArray.getColorStateList(0)
                ?.getColorForState(drawableState, 0)
                ?.also { setBackgroundColor(it) }
        }
        // Corner radius
        if (typedArray.hasValue(1)) {
            // The attribute is read as a plain float in dp. For example, 15 at density 2.0 becomes
            // 30 px.
            setCornerRadius(typedArray.getFloat(1, cornerRadius))
        }
        // Icon
        if (typedArray.hasValue(2)) {
            R.drawable.ic_location.also {
                setImage(typedArray.getResourceId(2, it))
            }
        }
        typedArray.recycle()
    }

    /**
     *  Adjust shape and update view with [backgroundColor]
     */
    private fun adjustShape() {
        background = GradientDrawable().apply {
            // Pairs run top-left, top-right, bottom-right, bottom-left, so only the bottom corners
            // are rounded.
            cornerRadii = floatArrayOf(
                0f, 0f, 0f, 0f, cornerRadius, cornerRadius, cornerRadius, cornerRadius
            )
            setColor(backgroundColor)
        }
    }

    /**
     * Sets the corner radius of the view
     */
    private fun setCornerRadius(radius: Float) {
        cornerRadius = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, radius, resources.displayMetrics
        )
        adjustShape()
    }

    /**
     * Overrides [setBackgroundColor] from [RelativeLayout]
     * Sets the given [color] [Int] as background color to this view
     */
    override fun setBackgroundColor(color: Int) {
        // Routing the platform call here keeps the rounded shape instead of replacing it with a
        // flat color.
        backgroundColor = color
        adjustShape()
    }

    /**
     * Sets the given [image] [Int] id as icon to this view
     */
    fun setImage(@DrawableRes image: Int) {
        bannerIconView?.setImageResource(image)
    }
}
