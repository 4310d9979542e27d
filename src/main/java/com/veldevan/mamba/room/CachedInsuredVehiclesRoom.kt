/*
 * Wraps the cached insured vehicle DAO in coroutines on GlobalScope. Writes run detached from any
 * caller lifecycle and return a Job the caller may join or ignore.
 */
package com.veldevan.mamba.room

import com.veldevan.mamba.room.dao.CachedInsuredVehicleDao
import com.veldevan.mamba.room.db.CachedInsuredVehicleDb
import com.veldevan.mamba.room.entity.CachedInsuredVehicle
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

object CachedInsuredVehiclesRoom {

    private val dao: CachedInsuredVehicleDao by lazy {
        CachedInsuredVehicleDb.instance.cachedInsuredVehicleDao()
    }

    /**
     * Store the insured vehicle, replacing any cached one of the same user
     */
    fun storeOrUpdate(insuredVehicle: CachedInsuredVehicle): Job = GlobalScope.launch {
        // Looks up by userId and deletes an existing row before storing, so the user ends up with
        // the new vehicle in place of the old one.
        val insuredVehicleOld = dao.getCachedInsuredVehicle(insuredVehicle.userId)

        if (insuredVehicleOld != null) {
            dao.delete(insuredVehicleOld)
            dao.store(insuredVehicle)
        } else {
            dao.store(insuredVehicle)
        }

    }

    fun delete(): Job = GlobalScope.launch {
        // Calls the no-argument DAO overload, not the entity delete used in storeOrUpdate.
        dao.delete()
    }

    /**
     * Get list of cached insured vehicle
     */
    suspend fun getAll(): List<CachedInsuredVehicle> = GlobalScope.async {
        dao.getAll()
    }.await()
}
