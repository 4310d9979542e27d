/*
 * Room data access for the cached-vehicle table, with reads of all rows or one user's row, inserts
 * and deletes.
 */
package com.veldevan.mamba.room.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import com.veldevan.mamba.Constrants
import com.veldevan.mamba.room.entity.CachedInsuredVehicle

@Dao
interface CachedInsuredVehicleDao {

    @Query("SELECT * FROM " + Constrants.DB_CACHEDVEHICLES_TABLE)
    fun getAll(): List<CachedInsuredVehicle>

    // Query for a cached vehicle based on userId
    @Query("SELECT * FROM " + Constrants.DB_CACHEDVEHICLES_TABLE + " WHERE userId = :userId")
    fun getCachedInsuredVehicle(userId: Int) : CachedInsuredVehicle?

    @Query("DELETE FROM " + Constrants.DB_CACHEDVEHICLES_TABLE)
    fun delete()

    /**
     * With the generated id and no unique userId, storing twice adds a second row, and the userId
     * query returns only one.
     */
    @Insert
    fun store(cachedVehicles: CachedInsuredVehicle)

    @Delete
    fun delete(cachedVehicle: CachedInsuredVehicle)

    @Insert
    fun storeAll(cachedVehicles: List<CachedInsuredVehicle>)
}
