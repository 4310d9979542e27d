/*
 * Room data access for notifications, with reads, inserts and deletes that can be filtered by one
 * type or several. Type arguments are bound as integer codes through NotificationConverter, which
 * NotificationsDb registers.
 */
package com.veldevan.mamba.room.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import com.veldevan.mamba.room.entity.Notification

@Dao
interface NotificationDao {

    @Query("SELECT * FROM notifications")
    fun getAll(): List<Notification>

    /**
     * An empty array gives an IN that matches nothing, so the result is empty.
     */
    @Query("SELECT * FROM notifications WHERE notificationType IN (:types)")
    fun getByType(types: Array<Notification.Type>): List<Notification>

    @Query("SELECT * FROM notifications WHERE notificationType = :type")
    fun getByType(type: Notification.Type): List<Notification>

    @Insert
    fun insertAll(vararg notifications: Notification)

    @Insert
    fun insertAll(notifications: List<Notification>)

    @Insert
    fun insert(notification: Notification)

    /**
     * Room matches rows by primary key, so the object passed must carry its stored key.
     */
    @Delete
    fun delete(notification: Notification)

    @Delete
    fun delete(notifications: List<Notification>)

    @Query("DELETE FROM notifications WHERE notificationType IN (:types)")
    fun deleteByType(types: Array<Notification.Type>)

    @Query("DELETE FROM notifications WHERE notificationType = :type")
    fun deleteByType(type: Notification.Type)

}
