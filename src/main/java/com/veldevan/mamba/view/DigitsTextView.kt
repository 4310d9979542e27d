/*
 * A TextView whose digit properties apply themselves when assigned: size in pixels, colour, and a
 * typeface rebuilt from family name and style. setDigits shows an integer as plain text.
 */
package com.veldevan.mamba.view

import android.content.Context
import android.graphics.Typeface
import android.util.AttributeSet
import android.util.TypedValue
import androidx.appcompat.widget.AppCompatTextView

/**
 * Shows a number (days, hours or minutes of TimeTextView) with its own size, style, family and
 * colour. Sizes are in pixels.
 */
class DigitsTextView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    AppCompatTextView(context, attrs) {

    /**
     * Starts from the size the view got from its XML attributes; the setter runs only on later
     * assignments.
     */
    var digitSize: Float = textSize
        set(value) {
            field = value
            setTextSize(TypedValue.COMPLEX_UNIT_PX, value)
        }

    var digitStyle: Int = Typeface.NORMAL
        set(value) {
            field = value
            // Style and family each rebuild the typeface from both values, so either one can be
            // set first.
            digitFontFamily = Typeface.create(digitFamilyName, value)
        }

    var digitFamilyName: String = ""
        set(value) {
            field = value
            digitFontFamily = Typeface.create(value, digitStyle)
        }

    var digitColor: Int = currentTextColor
        set(value) {
            field = value
            setTextColor(value)
        }

    var digitFontFamily: Typeface = Typeface.DEFAULT
        set(value) {
            field = value
            typeface = value
        }

    fun setDigits(digits: Int) {
        // No padding: 7 shows as 7, not 07.
        text = digits.toString()
    }
}
