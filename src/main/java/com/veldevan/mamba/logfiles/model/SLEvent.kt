/*
 * Describes one logged event by severity, time, group, text and coordinates, with an id that the
 * second constructor sets to 0.
 */
package com.veldevan.mamba.logfiles.model

import org.joda.time.DateTime

data class SLEvent (
    val id: Long,
    val type: Type,
    val date: DateTime,
    val group: String,
    val text: String,
    val lat: Double,
    val lon: Double
) {

    // Event without a stored id
    constructor(type: Type, date: DateTime, group: String, text: String, lat: Double, lon: Double) :
            this(0L, type, date, group, text, lat, lon)

    /**
     * Severity levels, declared from least to most severe.
     */
    enum class Type {
        TRACE,
        WARN,
        ERROR
    }
}
