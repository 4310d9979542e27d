/*
 * Runs a directions request off the main thread. execute(start, end) hands the points to
 * doInBackground, which builds the query from the directions_url string, reads the HTTP reply and
 * parses it with parseRoute. Listeners registered before execute hear of the start in
 * onPreExecute, then of success or failure in onPostExecute, where a null result counts as
 * failure.
 */
package com.veldevan.mamba.findMyCar.map_utils

import android.net.Uri
import android.os.AsyncTask

import com.google.android.gms.maps.model.LatLng
import com.google.maps.model.EncodedPolyline
import com.veldevan.mamba.MyApp
import com.veldevan.mamba.R

import org.json.JSONObject

import java.net.HttpURLConnection
import java.net.URL

/**
 * Fetches a route between two points from the directions service (address: the
 * directions_url setting) and reports it to the registered listeners on the main thread.
 * execute(start, end).
 */
@Suppress("DEPRECATION")
class Routing(private val travelMode: TravelMode) : AsyncTask<LatLng, Void, Route?>() {

    /**
     * value is the text sent as the mode query parameter.
     */
    enum class TravelMode(val value: String) {
        DRIVING("driving"),
        WALKING("walking"),
        BICYCLING("bicycling"),
        TRANSIT("transit")
    }

    /**
     * Listeners registered after execute miss the start call, because onPreExecute runs inside
     * execute.
     */
    private val listeners = ArrayList<RoutingListener>()

    fun registerListener(listener: RoutingListener) {
        listeners.add(listener)
    }

    override fun onPreExecute() {
        listeners.forEach { it.onRoutingStart() }
    }

    override fun doInBackground(vararg points: LatLng): Route? {
        // Only the first two points are used; with fewer, the result is null, which listeners get
        // as a failure.
        if (points.size < 2) return null
        return try {
            val url = Uri.parse(MyApp.context.getString(R.string.directions_url)).buildUpon()
                .appendQueryParameter("origin", "${points[0].latitude},${points[0].longitude}")
                .appendQueryParameter("destination", "${points[1].latitude},${points[1].longitude}")
                .appendQueryParameter("mode", travelMode.value)
                .build().toString()
            val connection = URL(url).openConnection() as HttpURLConnection
            // 15-second limits for connecting and for reading; a timeout throws and ends in the
            // catch as null.
            connection.connectTimeout = 15000
            connection.readTimeout = 15000
            try {
                // A non-200 reply returns null; the finally block still disconnects.
                if (connection.responseCode != HttpURLConnection.HTTP_OK) return null
                val body = connection.inputStream.bufferedReader().use { it.readText() }
                parseRoute(body)
            } finally {
                connection.disconnect()
            }
        } catch (e: Exception) {
            // Any exception, including malformed JSON inside parseRoute, becomes null and so a
            // failure callback.
            null
        }
    }

    override fun onPostExecute(route: Route?) {
        if (route == null) {
            listeners.forEach { it.onRoutingFailure() }
        } else {
            listeners.forEach { it.onRoutingSuccess(route) }
        }
    }

    companion object {
        /**
         * Reads the first route of a directions response ("routes"[0]."overview_polyline"."points",
         * an encoded polyline). Null when the status is not OK or there is no route.
         */
        fun parseRoute(json: String): Route? {
            val root = JSONObject(json)
            // A reply without a status field is treated as OK.
            if (root.optString("status", "OK") != "OK") return null
            val routes = root.optJSONArray("routes") ?: return null
            if (routes.length() == 0) return null
            val encoded = routes.getJSONObject(0).getJSONObject("overview_polyline").getString("points")
            val points = EncodedPolyline(encoded).decodePath().map { LatLng(it.lat, it.lng) }
            // A polyline that decodes to no points counts as no route.
            return if (points.isEmpty()) null else Route(points)
        }
    }
}
