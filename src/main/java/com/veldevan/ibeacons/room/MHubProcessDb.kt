package com.veldevan.ibeacons.room

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import com.veldevan.ibeacons.scpBluetoothScanner.models.MHubProcess

/**
 * With destructive fallback, raising this version without a migration wipes all stored rows on
 * upgrade.
 */
// No @Database / @TypeConverters here: the hand-kept MHubProcessDb_Impl (table mhubs, version 1) is the
// implementation, found by Room.databaseBuilder by name; kapt must not generate a second one.
abstract class MHubProcessDb : RoomDatabase() {
    companion object {
        private const val DB_NAME = "mhubs.db"
        private var instance: MHubProcessDb? = null

        fun init(applicationContext: Context) {
            instance = Room.databaseBuilder(
                applicationContext,
                MHubProcessDb::class.java,
                DB_NAME
            ).fallbackToDestructiveMigration().build()
        }

        /**
         * Returns null until init has been called.
         */
        fun getInstance() = instance
    }

    abstract fun mhubProcessDao(): MHubDao
}
