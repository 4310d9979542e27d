/*
 * Defines the contract between the find-my-car screen and its presenter. The presenter receives a
 * view through subscribe, reports loading, location and error events back to it, and drops it on
 * unSubscribe.
 */
package com.veldevan.mamba.findMyCar

import android.content.Context
import com.veldevan.portalapiclient.ServiceError
import com.veldevan.portalapiclient.models.UnitLocation

class FindMyCarContract {
    interface View {
        fun onNetworkError(error: ServiceError)
        fun onLocationLoaded(location: UnitLocation?)
        fun onLoadingStatusChange(inProgress: Boolean)
        fun isClosing(): Boolean
    }

    interface Presenter {
        fun subscribe(view: View)
        fun unSubscribe()
        fun loadLastKnownLocation(context: Context)
    }
}
