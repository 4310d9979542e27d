package com.veldevan.mhub.utils

import android.app.Notification

/**
 * The notification RecordTripService runs in the foreground with (id 301); the beacon scanner
 * services reuse it.
 */
object ForegroundNotification {

    private var notification: Notification? = null

    fun setNotification(notification: Notification) {
        this.notification = notification
    }

    fun getNotification(): Notification = notification!!

    fun hasNotification(): Boolean = notification != null
}
