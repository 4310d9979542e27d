/*
 * Declares the Room database for Notification rows and exposes one shared instance and its DAO.
 * NotificationConverter is registered for the date-time and type columns.
 */
package com.veldevan.mamba.room.db

import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import com.veldevan.mamba.MyApp
import com.veldevan.mamba.room.converters.NotificationConverter
import com.veldevan.mamba.room.dao.NotificationDao
import com.veldevan.mamba.room.entity.Notification

@TypeConverters(NotificationConverter::class)
@Database(entities = [Notification::class], version = 1)
abstract class NotificationsDb : RoomDatabase() {

    companion object {

        private const val DB_NAME = "notifications.db"

        /**
         * Uses the same lazy pattern as CachedInsuredVehicleDb: notifications.db is opened on
         * first access, which needs MyApp.context.
         */
        val instance: NotificationsDb by lazy {
            Room.databaseBuilder(
                MyApp.context, NotificationsDb::class.java, DB_NAME
            ).build()
        }
    }

    abstract fun notificationDao(): NotificationDao
}
