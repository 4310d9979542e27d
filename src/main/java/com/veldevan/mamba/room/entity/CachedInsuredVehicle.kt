/*
 * A Room entity that holds one stored vehicle list per row, keyed by a generated id and tagged
 * with the owning userId.
 */
package com.veldevan.mamba.room.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import com.veldevan.mamba.Constrants
import com.veldevan.portalapiclient.models.InsuredVehicle

/**
 * Cached Insured vehicles per user id
 */
@Entity(tableName = Constrants.DB_CACHEDVEHICLES_TABLE)
class CachedInsuredVehicle(
    userId: Int,
    cachedInsuredVehicles: ArrayList<InsuredVehicle>
) {

    /**
     * Leaving the id at 0 lets Room assign the next key on insert.
     */
    @PrimaryKey(autoGenerate = true) var id: Int = 0
    @ColumnInfo(name = "userId") var userId: Int = userId
    @ColumnInfo(name = "vehicles") var cachedInsuredVehicles: ArrayList<InsuredVehicle> = cachedInsuredVehicles
}
