/*
 * Room entity for the notifications table, with companion factories that turn driving events, push
 * payloads and detailed trip events into rows. Each factory first maps a source code or label to a
 * Type and returns null when nothing matches. It then builds a title from string resources via
 * MyApp.getContext() and copies a description. The primary constructor derives the id from the
 * type name and timestamp, while the ignored secondary constructor replaces it with a caller-given
 * number. equals compares ids only, so rows count as duplicates by that key.
 */
package com.veldevan.mamba.room.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Ignore
import androidx.room.PrimaryKey
import com.veldevan.mamba.MyApp
import com.veldevan.mamba.R
import com.veldevan.mamba.models.mzone.MZoneDetailedTrip
import com.veldevan.mamba.pushNotifications.ScopeFirebaseMessagingService
import com.veldevan.mamba.utils.ACCELERATION_BEHAVIOUR
import com.veldevan.mamba.utils.BRAKING_BEHAVIOUR
import com.veldevan.mamba.utils.CORNERING_BEHAVIOUR
import com.veldevan.mamba.utils.DISTRACTION_BEHAVIOUR
import com.veldevan.portalapiclient.models.Event
import org.joda.time.DateTime

@Entity(tableName = "notifications")
class Notification(
    @ColumnInfo(name = "notificationType") val type: Type,
    val dateTime: DateTime,
    val title: String
) {
    /**
     * Built once at construction; for example, Type.BRAKING gives "BRAKING:" followed by the
     * DateTime's toString(). Two notifications of one type at one instant therefore share a key.
     * It is a var so the Long constructor can overwrite it.
     */
    @PrimaryKey
    var id: String = type.name + ":" + dateTime.toString()
    var description: String? = null
    var data: String? = null
    /**
     * Starts true for every new row; nothing in this class sets it false.
     */
    var shouldBeShown = true

    /**
     * Derived from type on each read; entries without a group, such as GROUP_MESSAGE, AREA,
     * PARKING_METER and PLACE, give null.
     */
    val group: Group?
        get() = type.group

    enum class Group {
        DRIVING_EVENTS,
        SMART_DRIVE,
        MBEACON
    }

    @Suppress("unused")
    enum class Type private constructor(val code: Int, val group: Group? = null) {
        BRAKING(1, Group.DRIVING_EVENTS),
        ACCELERATION(2, Group.DRIVING_EVENTS),
        CORNERING(3, Group.DRIVING_EVENTS),
        SPEEDING(12, Group.DRIVING_EVENTS),
        TRIP_START(4, Group.SMART_DRIVE),
        TRIP_END(5, Group.SMART_DRIVE),
        GROUP_MESSAGE(6, null),
        MBEACON_COMMON(7, Group.MBEACON),
        MBEACON_MISSING(8, Group.MBEACON),
        AREA(9, null),
        PARKING_METER(10, null),
        PLACE(11, null),
        DISTRACTION(12, Group.DRIVING_EVENTS),
        INCIDENT(13, Group.DRIVING_EVENTS),
    }

    /**
     * Ignored by Room, which builds rows through the primary constructor. fromPushNotification
     * uses it so the stored id is the number's decimal text, for example 42 becomes "42", instead
     * of the type-and-time key.
     */
    @Ignore
    constructor(id: Long, type: Type, dateTime: DateTime, title: String) : this(type, dateTime, title) {
        this.id = id.toString()
    }

    companion object {
        /**
         * Same mapping as fromDrivingEvent, but the input event is always returned alongside the
         * result. This holds even when the notification is null because eventTypeId matched none
         * of the four behaviour constants.
         */
        fun fromDrivingEventToNotificationEventPair(event: Event): Pair<Notification?, Event> {
            var type: Type? = null
            var notification: Notification? = null
            when (event.eventTypeId) {
                ACCELERATION_BEHAVIOUR -> type = Type.ACCELERATION
                BRAKING_BEHAVIOUR -> type = Type.BRAKING
                CORNERING_BEHAVIOUR -> type = Type.CORNERING
                DISTRACTION_BEHAVIOUR -> type = Type.DISTRACTION
            }
            if (type != null) {
                val context = MyApp.getContext()
                var title = ""
                when (type) {
                    Type.BRAKING -> title = context.getString(R.string.braking)
                    Type.ACCELERATION -> title = context.getString(R.string.acceleration)
                    Type.CORNERING -> title = context.getString(R.string.cornering)
                    // Only here does a distraction title prefer the event's own description,
                    // falling back to the string resource when it is null; fromDrivingEvent always
                    // uses the resource.
                    Type.DISTRACTION -> {
                        if (event.eventTypeDescription != null) {
                            title = event.eventTypeDescription
                        } else {
                            title = context.getString(R.string.distraction)
                        }
                    }
                    else -> {}
                }
                notification = Notification(type, event.localDateTime, title)
                notification.description = event.eventTypeDescription
            }
            return Pair(notification, event)
        }

        /**
         * Returns null for any eventTypeId other than the acceleration, braking, cornering and
         * distraction constants. The notification time is the event's local time, and its
         * description is copied even when null.
         */
        fun fromDrivingEvent(event: Event): Notification? {
            var type: Type? = null
            var notification: Notification? = null
            when (event.eventTypeId) {
                ACCELERATION_BEHAVIOUR -> type = Type.ACCELERATION
                BRAKING_BEHAVIOUR -> type = Type.BRAKING
                CORNERING_BEHAVIOUR -> type = Type.CORNERING
                DISTRACTION_BEHAVIOUR -> type = Type.DISTRACTION
            }
            if (type != null) {
                val context = MyApp.getContext()
                var title = ""
                when (type) {
                    Type.BRAKING -> title = context.getString(R.string.braking)
                    Type.ACCELERATION -> title = context.getString(R.string.acceleration)
                    Type.CORNERING -> title = context.getString(R.string.cornering)
                    Type.DISTRACTION -> title = context.getString(R.string.distraction)
                    else -> {}
                }
                notification = Notification(type, event.localDateTime, title)
                notification.description = event.eventTypeDescription
            }
            return notification
        }

        /**
         * An empty type returns null at once. Otherwise the label is compared with each
         * ScopeFirebaseMessagingService label in turn, and an unmatched label also gives null. Six
         * place-related labels all collapse into Type.PLACE and differ only in title.
         */
        fun fromPushNotification(id: Long, type: String, dateTime: DateTime, title: String?, description: String?): Notification? {
            if (type.length > 0) {
                val context = MyApp.getContext()
                var notificationType: Type? = null
                var notificationTitle: String? = null
                if (type == ScopeFirebaseMessagingService.NotificationType.GROUP_MESSAGE.label) {
                    // Group messages keep the title they were sent with
                    notificationType = Type.GROUP_MESSAGE
                    notificationTitle = title
                } else if (type == ScopeFirebaseMessagingService.NotificationType.PLACE_ENTRY.label) {
                    notificationType = Type.PLACE
                    notificationTitle = context.getString(R.string.place_entry_notification_title)
                } else if (type == ScopeFirebaseMessagingService.NotificationType.PLACE_EXIT.label) {
                    notificationType = Type.PLACE
                    notificationTitle = context.getString(R.string.place_exit_notification_title)
                } else if (type == ScopeFirebaseMessagingService.NotificationType.DO_NOT_ENTER_PLACE.label) {
                    notificationType = Type.PLACE
                    notificationTitle = context.getString(R.string.place_not_entry_notification_title)
                } else if (type == ScopeFirebaseMessagingService.NotificationType.DO_NOT_EXIT_PLACE.label) {
                    notificationType = Type.PLACE
                    notificationTitle = context.getString(R.string.place_not_exit_notification_title)
                } else if (type == ScopeFirebaseMessagingService.NotificationType.MUST_LEAVE_BY_TIME_RANGE.label) {
                    notificationType = Type.PLACE
                    notificationTitle = context.getString(R.string.place_must_leave_notification_title)
                } else if (type == ScopeFirebaseMessagingService.NotificationType.ARRIVE_IN_GIVEN_TIME.label) {
                    notificationType = Type.PLACE
                    notificationTitle = context.getString(R.string.place_arrive_in_time_notification_title)
                }
                // A group message sent without a title leaves notificationTitle null, so it is
                // dropped here like an unknown label.
                if (notificationType != null && notificationTitle != null) {
                    val notification = Notification(id, notificationType, dateTime, notificationTitle)
                    notification.description = description
                    return notification
                }
            }
            return null
        }

        /**
         * Only the exact description string in the when branch yields INCIDENT; any other
         * description returns null.
         */
        fun fromMZoneEvent(event: MZoneDetailedTrip): Notification? {
            var type: Type? = null
            var notification: Notification? = null
            when (event.eventTypeDescription) {
                "Accident Analysis - Accident Peak Above Threshold" -> type = Type.INCIDENT
            }
            if (type != null) {
                val context = MyApp.getContext()
                var title = ""
                when (type) {
                    Type.INCIDENT -> title = context.getString(R.string.incident)
                    else -> {}
                }
                // The time comes from parsing utcTimestamp with Joda's DateTime.parse, which
                // throws IllegalArgumentException on text it cannot parse.
                notification = Notification(type, DateTime.parse(event.utcTimestamp), title)
                notification.description = event.eventTypeDescription
            }
            return notification
        }
    }

    /**
     * Equality depends on id alone, so title, description and data are ignored when comparing.
     */
    override fun equals(other: Any?): Boolean {
        return other is Notification && other.id == id
    }
}
