/*
 * Shows a dialog built from the dialog_location_permission layout with two buttons: one opens this
 * app's system details settings screen, where location permission can be changed, and then closes
 * the dialog, while the other only closes it. The buttons are looked up and their click listeners
 * attached in one pass when the view is created.
 */
package com.veldevan.mamba.com.scope.mamba.beaconflow

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.app.ActivityCompat
import androidx.fragment.app.DialogFragment
import com.veldevan.mamba.R
import com.veldevan.mamba.dialog.DialogFragmentBase
import timber.log.Timber

class TurnOnLocationDialog : DialogFragmentBase() {

    private lateinit var dialogView: View
    private var closeButton: TextView? = null
    private var enableLocationPermissionButton: TextView? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The inflated view must be stored before setClickListeners runs, since that method reads
        // dialogView and would throw on an uninitialised lateinit.
        dialogView = inflater.inflate(R.layout.dialog_location_permission, container, false)
        // A light 0.3 dim on the dialog's own window.
        dialog?.window?.setDimAmount(0.3F)
        setClickListeners()
        return dialogView
    }

    private fun setClickListeners() {
        enableLocationPermissionButton = dialogView.findViewById(R.id.acceptLocationPermissionButton)
        closeButton = dialogView.findViewById(R.id.cancelLocationPermissionButton)

        enableLocationPermissionButton?.setOnClickListener {
            // The match ignores case, and its result only goes into the log line: every
            // manufacturer gets the same intent.
            val isXiaomi = Build.MANUFACTURER.equals("xiaomi", true)
            Timber.i("TurnOnLocationDialog location permission denied perm, open settings, isXiaomi: $isXiaomi")
            // The package: URI points ACTION_APPLICATION_DETAILS_SETTINGS at this app's own
            // details screen, using the package name of the hosting context.
            startActivity(Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + requireContext().packageName)))
            // The dialog is dismissed right after the launch, so it is gone when the user comes
            // back from settings.
            dismiss()
        }

        closeButton?.setOnClickListener{
            dismiss()
        }
    }

    private fun isLocationPermissionDeniedPermanently(context: Context): Boolean {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val arePartialAccessPermissionsDeniedPermanently = ActivityCompat.shouldShowRequestPermissionRationale(context as Activity, Manifest.permission.ACCESS_FINE_LOCATION)
            val areBackgroundPermissionsDeniedPermanently = ActivityCompat.shouldShowRequestPermissionRationale(context, Manifest.permission.ACCESS_BACKGROUND_LOCATION)

            arePartialAccessPermissionsDeniedPermanently && areBackgroundPermissionsDeniedPermanently
        } else {
            val shouldShowMessage = ActivityCompat.shouldShowRequestPermissionRationale(context as Activity, Manifest.permission.ACCESS_FINE_LOCATION)
            shouldShowMessage
        }
    }

    companion object {
        const val TAG = "TurnOnLocationDialog"
        @JvmStatic
        fun createInstance(): DialogFragment {
            return TurnOnLocationDialog()
        }
    }
}
