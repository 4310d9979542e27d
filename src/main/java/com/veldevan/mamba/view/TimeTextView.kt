/*
 * Shows a duration given in minutes as up to three digit-and-label pairs, for days, hours and
 * minutes, inside a horizontal LinearLayout that inflates them from the time_text_view layout.
 * Each styling property stores its value and, only when the value changes, pushes it to the
 * matching child views found by id. Label style and family name both rebuild labelFontFamily,
 * whose setter applies the typeface to the labels. The constructor reads the same settings from
 * XML attributes. The save and restore overrides carry the label settings and minutes across
 * recreation in a Bundle.
 */
package com.veldevan.mamba.view

import android.content.Context
import android.graphics.Typeface
import android.os.Bundle
import android.os.Parcelable
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.veldevan.mamba.R

class TimeTextView : LinearLayout {

    /**
     * Bundle keys shared by onSaveInstanceState and onRestoreInstanceState, so each value is read
     * back under the key it was written with.
     */
    companion object {
        const val SUPER_STATE = "super_state"
        const val SIZE_KEY = "size_key"
        const val STYLE_KEY = "style_key"
        const val FAMILY_NAME_KEY = "family_key"
        const val COLOR_KEY = "color_key"
        const val MINUTE_KEY = "minute_key"
    }

    /**
     * Text size in pixels for the three labels; the setter passes it with COMPLEX_UNIT_PX so
     * Android does not scale it again.
     */
    var labelTextSize: Float = 0.toFloat()
        set(value) {
            if (field != value) {
                field = value
                findViewById<TextView>(R.id.daysTextView).setTextSize(TypedValue.COMPLEX_UNIT_PX, value)
                findViewById<TextView>(R.id.hoursTextView).setTextSize(TypedValue.COMPLEX_UNIT_PX, value)
                findViewById<TextView>(R.id.minutesTextView).setTextSize(TypedValue.COMPLEX_UNIT_PX, value)
            }
        }
        get() = field

    /**
     * Changing the style recreates labelFontFamily from the current family name, and the family
     * name setter does the same with the current style, so the typeface always combines both
     * values.
     */
    var labelTextStyle: Int = 0
        set(value) {
            if (field != value) {
                field = value
                labelFontFamily = Typeface.create(labelFamilyName, value)
            }
        }
        get() = field

    var labelFamilyName: String = ""
        set(value) {
            if (field != value) {
                field = value
                labelFontFamily = Typeface.create(value, labelTextStyle)
            }
        }
        get() = field

    var labelTextColor: Int = 0
        set(value) {
            if (field != value) {
                field = value
                findViewById<TextView>(R.id.daysTextView).setTextColor(value)
                findViewById<TextView>(R.id.hoursTextView).setTextColor(value)
                findViewById<TextView>(R.id.minutesTextView).setTextColor(value)
            }
        }
        get() = field

    /**
     * Digit settings are forwarded unchanged to each DigitsTextView child; the copy kept here only
     * skips repeated writes and reports the value back.
     */
    var digitSize: Float = 0.toFloat()
        set(value) {
            if (field != value) {
                field = value
                findViewById<DigitsTextView>(R.id.digitsDaysTextView).digitSize = value
                findViewById<DigitsTextView>(R.id.digitsHoursTextView).digitSize = value
                findViewById<DigitsTextView>(R.id.digitsMinutesTextView).digitSize = value
            }
        }
        get() = field

    var digitStyle: Int = 0
        set(value) {
            if (field != value) {
                field = value
                findViewById<DigitsTextView>(R.id.digitsDaysTextView).digitStyle = value
                findViewById<DigitsTextView>(R.id.digitsHoursTextView).digitStyle = value
                findViewById<DigitsTextView>(R.id.digitsMinutesTextView).digitStyle = value
            }
        }
        get() = field

    var digitFamilyName: String = ""
        set(value) {
            if (field != value) {
                field = value
                findViewById<DigitsTextView>(R.id.digitsDaysTextView).digitFamilyName = value
                findViewById<DigitsTextView>(R.id.digitsHoursTextView).digitFamilyName = value
                findViewById<DigitsTextView>(R.id.digitsMinutesTextView).digitFamilyName = value
            }
        }

    var digitColor: Int = 0
        set(value) {
            if (field != value) {
                field = value
                findViewById<DigitsTextView>(R.id.digitsDaysTextView).digitColor = value
                findViewById<DigitsTextView>(R.id.digitsHoursTextView).digitColor = value
                findViewById<DigitsTextView>(R.id.digitsMinutesTextView).digitColor = value
            }
        }
        get() = field

    /**
     * Total minutes split into rows; for example 1530 gives 1530 / 1440 = 1 day, then 1530 / 60 =
     * 25 and 25 % 24 = 1 hour, then 1530 % 60 = 30 minutes.
     */
    var minutes: Int = 0
        get() = field
        set(value) {
            if (field != value) {
                field = value

                val daysRemaining: Int = value / (24*60)
                val hoursRemaining: Int = value / 60 % 24
                val minutesRemaining: Int = value % 60

                // This setter only switches the days and hours rows to visible, never to GONE;
                // otherwise they keep whatever visibility the layout or an earlier value gave
                // them.
                if (daysRemaining > 0) {
                    setDaysVisibility(VISIBLE)
                    findViewById<DigitsTextView>(R.id.digitsDaysTextView).setDigits(daysRemaining)
                }

                if (hoursRemaining > 0) {
                    setHoursVisibility(VISIBLE)
                    findViewById<DigitsTextView>(R.id.digitsHoursTextView).setDigits(hoursRemaining)
                }

                // The minutes row is shown for every changed value, even when its part is zero;
                // for example 60 gives 1 hour and 0 minutes.
                setMinutesVisibility(VISIBLE)
                findViewById<DigitsTextView>(R.id.digitsMinutesTextView).setDigits(minutesRemaining)
            }
        }

    /**
     * Typeface applied to all three labels; the setter has no equality check, so every assignment
     * reapplies it.
     */
    var labelFontFamily: Typeface = Typeface.create(labelFamilyName, labelTextStyle)
        get() = field
        set(value) {
            field = value
            findViewById<TextView>(R.id.daysTextView).typeface = value
            findViewById<TextView>(R.id.hoursTextView).typeface = value
            findViewById<TextView>(R.id.minutesTextView).typeface = value
        }

    /**
     * Typeface forwarded to the three digit views; the constructor never assigns it, so it reaches
     * the children only when a caller sets it.
     */
    var digitFontFamily: Typeface = Typeface.create(digitFamilyName, digitStyle)
        get() = field
        set(value) {
            field = value
            findViewById<DigitsTextView>(R.id.digitsDaysTextView).digitFontFamily = value
            findViewById<DigitsTextView>(R.id.digitsHoursTextView).digitFontFamily = value
            findViewById<DigitsTextView>(R.id.digitsMinutesTextView).digitFontFamily = value
        }

    /**
     * Inflating with this view as root attaches the layout's children here, and every findViewById
     * in the setters depends on that, so the attribute reads must come after it.
     */
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {

        orientation = HORIZONTAL
        layoutParams = LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        View.inflate(context, R.layout.time_text_view, this)

        val typedArray = context.obtainStyledAttributes(attrs, R.styleable.TimeTextView)

        // Without a minutes attribute the minutes row is hidden. With one, the setter runs, but a
        // value of 0 equals the initial field and changes nothing.
        if (!typedArray.hasValue(R.styleable.TimeTextView_minutes)) {
            setMinutesVisibility(GONE)
        } else {
            minutes = typedArray.getInt(R.styleable.TimeTextView_minutes, 0)
        }

        // The style is read before the family name so that the Typeface built by the family setter
        // already carries the right style.
        labelTextStyle = typedArray.getInt(R.styleable.TimeTextView_labelTextStyle, 0)

        if (typedArray.hasValue(R.styleable.TimeTextView_labelFontFamily)) {
            labelFamilyName = typedArray.getString(R.styleable.TimeTextView_labelFontFamily) ?: ""
        }

        // getDimension returns pixels, matching the pixel unit used by the labelTextSize setter;
        // the 56f fallback is also in pixels.
        labelTextSize = typedArray.getDimension(R.styleable.TimeTextView_labelTextSize, 56f)
        labelTextColor = typedArray.getColor(R.styleable.TimeTextView_labelTextColor, resources.getColor(android.R.color.black))

        digitStyle = typedArray.getInt(R.styleable.TimeTextView_digitStyle, 0)
        digitSize = typedArray.getDimension(R.styleable.TimeTextView_digitSize, 56f)
        digitColor = typedArray.getColor(R.styleable.TimeTextView_digitColor, resources.getColor(android.R.color.black))

        if (typedArray.hasValue(R.styleable.TimeTextView_digitFontFamily)) {
            digitFamilyName = typedArray.getString(R.styleable.TimeTextView_digitFontFamily) ?: ""
        }

        // The TypedArray must be recycled after the last read and must not be used afterwards.
        typedArray.recycle()
    }

    /**
     * Digits and label are shown or hidden together, so a number never appears without its label.
     */
    private fun setDaysVisibility(visibility: Int) {
        findViewById<DigitsTextView>(R.id.digitsDaysTextView).visibility = visibility
        findViewById<TextView>(R.id.daysTextView).visibility = visibility
    }

    private fun setHoursVisibility(visibility: Int) {
        findViewById<DigitsTextView>(R.id.digitsHoursTextView).visibility = visibility
        findViewById<TextView>(R.id.hoursTextView).visibility = visibility
    }

    private fun setMinutesVisibility(visibility: Int) {
        findViewById<DigitsTextView>(R.id.digitsMinutesTextView).visibility = visibility
        findViewById<TextView>(R.id.minutesTextView).visibility = visibility
    }

    /**
     * Wraps the parent's state together with the label settings and minutes in one Bundle; the
     * framework only saves state for views that have an id.
     */
    override fun onSaveInstanceState(): Parcelable? {
        var bundle: Bundle = Bundle()
        bundle.putParcelable(SUPER_STATE, super.onSaveInstanceState())
        bundle.putFloat(SIZE_KEY, labelTextSize)
        bundle.putInt(STYLE_KEY, labelTextStyle)
        bundle.putString(FAMILY_NAME_KEY, labelFamilyName)
        bundle.putInt(COLOR_KEY, labelTextColor)
        bundle.putInt(MINUTE_KEY, minutes)
        return bundle
    }

    /**
     * Values go through the setters so the child views are updated again; a state that is not a
     * Bundle is passed to the parent unchanged.
     */
    override fun onRestoreInstanceState(state: Parcelable?) {
        var superState: Parcelable? = state

        if (state is Bundle) {
            var bundle: Bundle = state
            labelTextSize = bundle.getFloat(SIZE_KEY)
            labelTextStyle = bundle.getInt(STYLE_KEY)
            labelFamilyName = bundle.getString(FAMILY_NAME_KEY) ?: ""
            labelTextColor = bundle.getInt(COLOR_KEY)
            minutes = bundle.getInt(MINUTE_KEY)
            superState = bundle.getParcelable(SUPER_STATE)
        }

        super.onRestoreInstanceState(superState)
    }
}
