/*
 * A close-only info dialog about battery optimization, inflated from its own layout and dismissed
 * by its close button.
 */
package com.veldevan.mamba.beaconflow

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.fragment.app.DialogFragment
import com.veldevan.mamba.R

class BatteryOptimizationInfoDialog : DialogFragment() {

    companion object {
        @JvmStatic
        fun createInstance(): DialogFragment = BatteryOptimizationInfoDialog()

        const val TAG = "BatteryOptimizationInfoDialog"
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.dialog_fragment_battery_optimization_info, container, false)
        // The transparent window background lets the layout's own shape show, and the 0.3 dim
        // amount darkens the screen behind by 30 percent. Both calls are skipped when there is no
        // dialog.
        dialog?.window?.setBackgroundDrawable(
            ColorDrawable(Color.TRANSPARENT)
        )
        dialog?.window?.setDimAmount(0.3f)

        view.findViewById<ImageView>(R.id.closeButton).setOnClickListener {
            dismiss()
        }

        return view
    }
}
