/*
 * Gson model of driving totals over a filter period; the begin and end strings are parsed into
 * Joda DateTime when read.
 */
package com.veldevan.portalapiclient.models

import com.google.gson.annotations.SerializedName

import org.joda.time.DateTime

class DrivingSummary {

    @SerializedName("DrivingDistance")
    var drivingDistance: Double = 0.toDouble()

    @SerializedName("DrivingTime")
    var drivingTime: Int = 0

    @SerializedName("FilterBegin")
    private var filterBegin: String? = null

    /**
     * Parses again on every read and returns a new DateTime; a null string gives null, and a
     * string Joda cannot parse throws IllegalArgumentException.
     */
    val filterBeginDate: DateTime?
        get() = if (filterBegin != null) DateTime(filterBegin) else null

    @SerializedName("FilterEnd")
    private var filterEnd: String? = null

    @SerializedName("MaxSpeed")
    private var maxSpeed: Float = 0f

    @SerializedName("MinScore")
    private var minScore = 0f

    val filterEndDate: DateTime?
        get() = if (filterEnd != null) DateTime(filterEnd) else null

    @SerializedName("NumberOfExceptions")
    var numberOfExceptions: Int = 0

    @SerializedName("Score")
    var score: Float = 0f

    /**
     * Defaults to 100.0 when the JSON has no MaxScore key.
     */
    @SerializedName("MaxScore")
    private var maxScore = DEFAULT_MAX_SCORE.toFloat()

    companion object {
        val DEFAULT_MIN_SCORE = 0
        val DEFAULT_MAX_SCORE = 100
    }
}
