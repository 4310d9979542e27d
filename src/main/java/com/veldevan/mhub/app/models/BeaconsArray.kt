/*
 * Collects batches of beacon lists along with the time of the most recent addition. It converts
 * the whole object to JSON and back with Gson.
 */
package com.veldevan.mhub.app.models

import com.google.gson.Gson
import com.veldevan.common.models.SDBeacon
import java.util.Date
import timber.log.Timber

data class BeaconsArray(
    var array: ArrayList<List<SDBeacon>> = ArrayList(),
    var lastTimeUpdated: Long = Date().time
) {
    fun addNewBeacons(beacons: List<SDBeacon>) {
        this.array.add(beacons)
        lastTimeUpdated = Date().time
    }

    /**
     * Builds a new Gson on each access and logs the full JSON before returning it.
     */
    val jsonString: String get() {
        val gson = Gson()
        val jsonString = gson.toJson(this)
        Timber.i(jsonString)
        return jsonString
    }

    companion object {
        fun getFromJsonString(jsonString: String): BeaconsArray {
            val gson = Gson()
            return gson.fromJson(jsonString, BeaconsArray::class.java)
        }
    }
}
