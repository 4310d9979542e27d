/*
 * Wraps the notification DAO in coroutines on GlobalScope: writes return a Job at once, and reads
 * suspend until an async lookup finishes. Each insert is followed by a clean-up pass that deletes
 * rows older than thirty days.
 */
package com.veldevan.mamba.room

import com.veldevan.mamba.room.dao.NotificationDao
import com.veldevan.mamba.room.db.NotificationsDb
import com.veldevan.mamba.room.entity.Notification
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import org.joda.time.DateTime

object NotificationsRoom {
    /**
     * The database is resolved on first use, not when the object loads.
     */
    private val dao: NotificationDao by lazy {
        NotificationsDb.instance.notificationDao()
    }

    fun addAll(notifications: List<Notification>) = GlobalScope.launch {
        dao.insertAll(notifications)
        // This starts its own coroutine, so this Job completes without waiting for the clean-up.
        cleanUp()
    }

    fun add(notification: Notification) = GlobalScope.launch {
        dao.insert(notification)
        cleanUp()
    }

    fun delete(notification: Notification) = GlobalScope.launch {
        dao.delete(notification)
    }

    fun delete(notifications: List<Notification>) = GlobalScope.launch {
        dao.delete(notifications)
    }

    fun deleteByType(type: Notification.Type) = GlobalScope.launch {
        dao.deleteByType(type)
    }

    fun deleteByGroup(group: Notification.Group) = GlobalScope.launch {
        // Deletes every type whose group matches.
        dao.deleteByType(Notification.Type.values().filter { it.group == group }.toTypedArray())
    }

    suspend fun getAll(): List<Notification> = GlobalScope.async {
        dao.getAll()
    }.await()

    suspend fun getByType(type: Notification.Type): List<Notification> = GlobalScope.async {
        dao.getByType(type)
    }.await()

    suspend fun getByGroup(group: Notification.Group): List<Notification> = GlobalScope.async {
        dao.getByType(Notification.Type.values().filter { it.group == group }.toTypedArray())
    }.await()

    // Removes notifications older than 30 days
    private fun cleanUp(): Job = GlobalScope.launch {
        // A row dated 31 days back is removed, and one dated 29 days back is kept.
        val monthAgo = DateTime.now().minusDays(30)
        val notifications: List<Notification> = getAll()

        notifications.filter {
            it.dateTime.isBefore(monthAgo)
        }.run {
            // The filtered list is passed on even when it is empty.
            delete(this)
        }
    }
}
