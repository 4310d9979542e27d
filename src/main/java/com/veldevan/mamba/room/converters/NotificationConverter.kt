/*
 * Lets Room store Notification rows by writing date-times as ISO-8601 text and Notification.Type
 * as its integer code, then reading both back.
 */
package com.veldevan.mamba.room.converters

import androidx.room.TypeConverter
import com.veldevan.mamba.room.entity.Notification
import org.joda.time.DateTime
import org.joda.time.format.ISODateTimeFormat

class NotificationConverter {

    @TypeConverter
    fun dateTimeToString(dateTime: DateTime): String = ISODateTimeFormat.dateTime().print(dateTime)

    @TypeConverter
    fun dateTimeFromString(dateTime: String): DateTime = ISODateTimeFormat.dateTime().parseDateTime(dateTime)

    @TypeConverter
    fun notificationTypeToInt(type: Notification.Type): Int = type.code

    /**
     * A linear search over the enum: a stored code that matches no constant gives null rather than
     * an exception.
     */
    @TypeConverter
    fun notificationTypeFromInt(code: Int): Notification.Type? {
        Notification.Type.values().forEach {
            if (it.code == code) return it
        }
        return null
    }
}
