/*
 * Snaps a list of coordinates to roads through the Google Maps Roads API and reports the snapped
 * locations to a listener. Each snapToRoads call starts one asynchronous request and keeps it in
 * pendingResult so that cancel can stop it. The reference is cleared when that request finishes,
 * and a newer call replaces the tracked request.
 */
package com.veldevan.mamba.utils

import com.google.maps.GeoApiContext
import com.google.maps.PendingResult
import com.google.maps.RoadsApi
import com.google.maps.model.LatLng
import com.google.maps.model.SnappedPoint

object GoogleRoadsApi {

    interface Listener {
        fun onSnapToRoadsSuccess(snappedPoints: List<LatLng>)
        fun onSnapToRoadsFailed(e: Throwable)
    }

    private val context: GeoApiContext = GeoApiContext.Builder()
        .apiKey("YOUR_ROADS_API_KEY").build()

    private var pendingResult: PendingResult<Array<SnappedPoint>>? = null
    private var listener: Listener? = null

    fun snapToRoads(points: List<LatLng>, listener: Listener?) {
        this.listener = listener

        // Passing true asks the Roads API to add interpolated points along the road between the
        // given points.
        pendingResult = RoadsApi.snapToRoads(
            context,
            true,
            *points.toTypedArray()
        )
        // Captured so that an older request finishing late does not clear the reference to a newer
        // one.
        val request = pendingResult
        pendingResult!!.setCallback(object : PendingResult.Callback<Array<SnappedPoint>> {
            override fun onResult(result: Array<SnappedPoint>?) {
                // A null result is reported as an empty list, not as a failure.
                listener?.onSnapToRoadsSuccess(
                    result?.map { it.location }
                        ?: listOf()
                )
                if (pendingResult === request) pendingResult = null
            }

            override fun onFailure(e: Throwable) {
                listener?.onSnapToRoadsFailed(e)
                if (pendingResult === request) pendingResult = null
            }
        })
    }

    fun cancel() {
        pendingResult?.cancel()
        pendingResult = null
    }
}
