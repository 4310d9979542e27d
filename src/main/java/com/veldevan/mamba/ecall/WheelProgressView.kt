/*
 * Draws a countdown ring. onDraw paints a full light-grey circle, then a red, round-capped arc
 * that starts at the top and runs clockwise for the stored number of degrees. setPercentage clamps
 * its input and asks for a redraw, so the arc always shows the last value set.
 */
package com.veldevan.mamba.ecall

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View

/**
 * The countdown wheel: a grey ring with an arc drawn over it clockwise from the top. The
 * percentage is the arc in degrees (360 is a full ring).
 */
class WheelProgressView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    private var degrees: Int = 0

    /**
     * 8 dp in pixels; both paints use it, and onDraw insets the drawing box by half of it.
     */
    private val strokeWidth = 8 * resources.displayMetrics.density

    private val rimPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = this@WheelProgressView.strokeWidth
        color = Color.LTGRAY
    }

    private val barPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = this@WheelProgressView.strokeWidth
        strokeCap = Paint.Cap.ROUND
        color = Color.RED
    }

    private val bounds = RectF()

    fun setPercentage(percentage: Int) {
        // Out-of-range input is clamped: 400 draws the full ring, and -5 draws no arc.
        degrees = percentage.coerceIn(0, FULL)
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val half = strokeWidth / 2
        // A stroke is centred on its path, so insetting by half the stroke keeps its outer edge
        // inside the padding.
        bounds.set(paddingLeft + half, paddingTop + half, width - paddingRight - half, height - paddingBottom - half)
        canvas.drawArc(bounds, 0f, 360f, false, rimPaint)
        // In Android's angles 0° points right and angles grow clockwise, so -90° starts the arc at
        // the top.
        canvas.drawArc(bounds, -90f, degrees.toFloat(), false, barPaint)
    }

    companion object {
        const val FULL = 360
    }
}
