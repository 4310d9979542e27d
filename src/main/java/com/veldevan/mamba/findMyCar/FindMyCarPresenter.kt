/*
 * Fetches the selected vehicle's last known position from the portal API and passes it to the
 * subscribed view. When that position has no address yet, it first fills one in by reverse
 * geocoding. The view is kept in a nullable field, so any callback that arrives after unSubscribe
 * makes its view calls no-ops.
 */
package com.veldevan.mamba.findMyCar

import android.content.Context
import android.util.Log
import com.google.android.gms.maps.model.LatLng
import com.veldevan.mamba.utils.GeocodingApi
import com.veldevan.portalapiclient.PortalApiClient
import com.veldevan.portalapiclient.ServiceCallback
import com.veldevan.portalapiclient.ServiceResponse
import com.veldevan.portalapiclient.models.UnitLocation

class FindMyCarPresenter: FindMyCarContract.Presenter {
    companion object {
        private const val TAG = "FindMyCarPresenter"
    }

    private var view: FindMyCarContract.View? = null

    override fun subscribe(view: FindMyCarContract.View) {
        this.view = view
    }

    override fun unSubscribe() {
        this.view = null
    }

    override fun loadLastKnownLocation(context: Context) {
        // Loading is switched off as soon as the API answers, before any geocoding starts, so the
        // address lookup may still be running after the spinner is gone.
        view?.onLoadingStatusChange(true)

        PortalApiClient.getInstance().getSelectedVehicleLastKnownPosition(
            ServiceCallback<ServiceResponse<UnitLocation>> { response ->
                view?.onLoadingStatusChange(false)

                if (response.isSuccessful) {
                    // Geocoding runs only for a non-null result whose location is null or empty. A
                    // null result, or one that already has an address, goes straight to the view.
                    if (response.result != null && response.result!!.location.isNullOrEmpty()) {
                        // position is stored as [longitude, latitude]
                        val lat = response.result!!.position[1]
                        val long = response.result!!.position[0]

                        GeocodingApi.getAddress(context, LatLng(lat, long), object : GeocodingApi.Listener {
                            override fun onAddressReceived(address: String) {
                                response.result!!.location = address
                                view?.onLocationLoaded(response.result)
                            }

                            // A failed lookup still delivers the result, with its location left
                            // null or empty.
                            override fun onAddressFailed(e: Throwable) {
                                Log.e(TAG, "Failed to obtain location address.")
                                view?.onLocationLoaded(response.result)
                            }
                        })
                    } else
                        view?.onLocationLoaded(response.result)
                } else
                    view?.onNetworkError(response.errorCode)
            }
        )
    }
}
