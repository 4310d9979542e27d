/*
 * Declares the Room database for the cached-vehicle table and exposes its DAO.
 * CachedInsuredVehicleConverter is registered so the vehicle-list column can be stored.
 */
package com.veldevan.mamba.room.db

import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import com.veldevan.mamba.MyApp
import com.veldevan.mamba.room.converters.CachedInsuredVehicleConverter
import com.veldevan.mamba.room.dao.CachedInsuredVehicleDao
import com.veldevan.mamba.room.entity.CachedInsuredVehicle

@Database(entities = [CachedInsuredVehicle::class], version = 1)
@TypeConverters(CachedInsuredVehicleConverter::class)
abstract class CachedInsuredVehicleDb : RoomDatabase() {

    companion object {

        private const val DB_NAME = "cachedInsuredVehicle.db"

        /**
         * The database is built on first access and then reused, so MyApp.context must be
         * available by then. The lazy delegate is synchronized, so callers that arrive at the same
         * time share one instance.
         */
        val instance: CachedInsuredVehicleDb by lazy {
            Room.databaseBuilder(
                    MyApp.context, CachedInsuredVehicleDb::class.java, DB_NAME
            ).build()
        }
    }

    abstract fun cachedInsuredVehicleDao(): CachedInsuredVehicleDao
}
