/*
 * Background work that logs its tags, asks SCPSmartDriveManager to run the trip recording service,
 * then reports success once that call returns.
 */
package com.veldevan.mhub.app

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters
import timber.log.Timber

class WakeUpWorker(private val appContext: Context, private val workerParams: WorkerParameters)
    : Worker(appContext, workerParams) {

    override fun doWork(): Result {
        Timber.i("Check if RecordTripService is running ${workerParams.tags}")
        SCPSmartDriveManager.getInstance(appContext).runRecordTripService()
        return Result.success()
    }
}
