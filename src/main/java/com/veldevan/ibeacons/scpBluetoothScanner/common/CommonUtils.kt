/*
 * Converts a device's firmware date bytes into epoch milliseconds, trying a date-and-time pattern
 * first and a date-only pattern second.
 */
package com.veldevan.ibeacons.scpBluetoothScanner.common

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.text.Charsets
import timber.log.Timber

object CommonUtils {

    fun fromByteArrayToDateInMillis(value: ByteArray): Long {
        var date: Date? = null
        try {
            // 'Jan 01 2022 13:40:27'
            date = SimpleDateFormat("MMM dd yyyy HH:mm:ss", Locale.US).parse(value.toString(Charsets.UTF_8))
        } catch (exception: Exception) {
            exception.printStackTrace()
            Timber.i("Parsing device data using old firmware date pattern..")
            try {
                // Fallback
                date = SimpleDateFormat("MMM dd yyyy", Locale.US).parse(value.toString(Charsets.UTF_8))
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }
        // 0 means neither pattern parsed; for example, "Jan 01 2022" fails the first pattern and
        // yields midnight of that day in the default time zone.
        return date?.time?: 0L
    }
}
