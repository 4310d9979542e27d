/*
 * Room DAO over the mhubprocess table: list every row, look one up by peripheral address, and
 * insert, delete or update one MHubProcess.
 */
package com.veldevan.ibeacons.room

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update
import com.veldevan.ibeacons.scpBluetoothScanner.models.MHubProcess

@Dao
interface MHubDao {
    @Query("SELECT * FROM mhubprocess")
    fun getAll(): List<MHubProcess>

    /**
     * Returns null when no row matches.
     */
    @Query("SELECT * FROM mhubprocess WHERE peripheralAddress LIKE :peripheralAddress")
    fun getMhubProcess(peripheralAddress : String ): MHubProcess?

    @Insert
    fun store(mhubProcess: MHubProcess)

    @Delete
    fun delete(mhubProcess: MHubProcess)

    @Update
    fun update(mhubProcess: MHubProcess)

}
