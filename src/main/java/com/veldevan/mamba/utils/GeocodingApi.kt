/*
 * Turns a map coordinate into one human-readable address line off the main thread and reports the
 * outcome through a callback interface.
 */
package com.veldevan.mamba.utils

import android.content.Context
import android.location.Geocoder

import com.google.android.gms.maps.model.LatLng

import java.io.IOException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

object GeocodingApi {

    /**
     * Returns at once. The lookup runs in GlobalScope on the Default dispatcher, so listener
     * methods run on a background thread and the work is not tied to any caller's lifecycle.
     */
    fun getAddress(context: Context, location: LatLng, listener: Listener) {
        GlobalScope.launch(Dispatchers.Default) {
            var address: String? = null
            val geocoder = Geocoder(context)
            try {
                // Asks for up to five matches but uses only the first line of the first one.
                val addresses = async { geocoder.getFromLocation(location.latitude, location.longitude, 5) }.await()
                if (addresses.size > 0) {
                    address = addresses[0].getAddressLine(0)
                }
            } catch (e: IOException) {
                e.printStackTrace()
                // Returns right after reporting, so onAddressReceived is not also called.
                listener.onAddressFailed(e)
                return@launch
            }

            // An empty result list leaves address null and is reported as a failure.
            if (address != null) {
                listener.onAddressReceived(address!!)
            } else listener.onAddressFailed(Exception("No address received"))
        }
    }

    interface Listener {
        fun onAddressReceived(address: String)
        fun onAddressFailed(e: Throwable)
    }
}
