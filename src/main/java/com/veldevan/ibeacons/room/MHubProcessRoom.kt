/*
 * Holds the MHubProcess DAO once init has built the database, then upserts by peripheral address
 * on a GlobalScope coroutine and reads rows on Dispatchers.Default. Until init runs, daoMhub is
 * null, so storeOrUpdate does nothing, retrieve yields null and getAll an empty list.
 */
package com.veldevan.ibeacons.room

import android.content.Context
import com.veldevan.ibeacons.scpBluetoothScanner.models.MHubProcess
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

object MHubProcessRoom {

    var daoMhub: MHubDao? = null

    fun init(applicationContext: Context) {
        MHubProcessDb.init(applicationContext)
        val dbInstance = MHubProcessDb.getInstance()
        daoMhub = dbInstance?.mhubProcessDao()
    }

    /**
     * The lookup and the store or update run as two separate DAO calls, and the returned Job lets
     * callers wait for the write.
     */
    fun storeOrUpdate(mhubProcess: MHubProcess, preserveName: Boolean= true) : Job {
        return GlobalScope.launch{
            daoMhub?.apply{
                when(val mhubProcessFound = getMhubProcess(mhubProcess.peripheralAddress)){
                    null -> store(mhubProcess)
                    else -> {
                        // keep the name already stored for this peripheral
                        if (preserveName)
                        {
                            mhubProcess.peripheralName = mhubProcessFound.peripheralName
                        }
                        update((mhubProcess))
                    }
                }
            }
        }
    }

    suspend fun retrieve(peripheralAddress: String) = withContext(Dispatchers.Default){daoMhub?.getMhubProcess(peripheralAddress)}

    suspend fun getAll() = withContext(Dispatchers.Default){daoMhub?.getAll() ?: ArrayList()}

}
