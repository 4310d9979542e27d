/*
 * Second-order low-pass Butterworth filter for one float signal, designed by the bilinear
 * transform with frequency pre-warping. The constructor computes the coefficients once; each
 * filter call shifts two steps of input and output history and returns the new output, which
 * value() reads back without advancing.
 */
package com.veldevan.mhub.app.sensors.gyro

class Butter(order: Int, cutoff_frequency: Float, sampling_frequency: Float) {
    private val conf = Configuration()
    private val coeff = Coefficients()
    private val state = FilterState()

    init {
        conf.cutoff_frequency = cutoff_frequency
        conf.sampling_frequency = sampling_frequency
        conf.order = order

        val sample_period = 1 / conf.sampling_frequency
        val pre_warp =
            (conf.cutoff_frequency * 2.0 * Math.PI).toFloat() * sample_period
        // This is tan(pi·fc/fs); for fc 10 and fs 200 it is tan(0.157) ≈ 0.158, giving third ≈
        // 1.249.
        val tan_pre_warp = Math.tan((pre_warp / 2).toDouble()).toFloat()
        val third = (1 + Math.sqrt(2.0) * tan_pre_warp + Math.pow(tan_pre_warp.toDouble(), 2.0)).toFloat()

        coeff.a0 = 1f
        // With those numbers a1 ≈ -1.561, a2 ≈ 0.641 and b0 ≈ 0.0201, so (b0+b1+b2)/(1+a1+a2) ≈ 1,
        // which is unit gain at zero frequency.
        coeff.a1 = ((2 * (Math.pow(tan_pre_warp.toDouble(), 2.0) - 1)) / third).toFloat()
        coeff.a2 = ((1 - Math.sqrt(2.0) * tan_pre_warp + Math.pow(tan_pre_warp.toDouble(), 2.0)) / third).toFloat()

        coeff.b0 = (Math.pow(tan_pre_warp.toDouble(), 2.0) / third).toFloat()
        coeff.b1 = 2 * coeff.b0
        coeff.b2 = coeff.b0

        if (coeff.b1 > 0)
            coeff.sign = 1f
        else
            coeff.sign = -1f

        state.init = false
    }

    fun value(): Float {
        return state.yn2
    }

    fun filter(xn0: Float): Float {
        state.init = false

        // Input history stores inputs already multiplied by b0, so xn1 becomes b0·x[n-1] and the
        // oldest, b0·x[n-2], is held for this step.
        val oldestScaledInput = state.xn1
        state.xn1 = state.xn2
        state.xn2 = coeff.b0 * xn0

        val oldestOutput = state.yn1
        state.yn1 = state.yn2

        // y[n] = b0·x[n] + 2·sign·b0·x[n-1] + b0·x[n-2] − a1·y[n-1] − a2·y[n-2], where sign
        // carries the sign of b1.
        state.yn2 = state.xn2 + oldestScaledInput + 2 * coeff.sign * state.xn1 - coeff.a2 * oldestOutput - coeff.a1 * state.yn1

        return (state.yn2)
    }

    private inner class Coefficients {
        var a0: Float = 0.toFloat()
        var a1: Float = 0.toFloat()
        var a2: Float = 0.toFloat()
        var b0: Float = 0.toFloat()
        var b1: Float = 0.toFloat()
        var b2: Float = 0.toFloat()
        var sign: Float = 0.toFloat()
    }

    private inner class FilterState {
        var xn1: Float = 0.toFloat()
        var xn2: Float = 0.toFloat()
        var yn1: Float = 0.toFloat()
        var yn2: Float = 0.toFloat()
        var init: Boolean = false
    }

    private inner class Configuration {
        var order: Int = 0
        var cutoff_frequency: Float = 0.toFloat()
        var sampling_frequency: Float = 0.toFloat()
    }

}
