/*
 * Syncs the in-memory mHub process list with Room, replacing it only when the counts differ. It
 * then stores each process's refreshed socket state and broadcasts the list as read from Room.
 */
package com.veldevan.ibeacons.scpBluetoothScanner.mhub

import com.veldevan.ibeacons.room.MHubProcessRoom

internal suspend fun MHubManager.updateMHubProcessesSynchronized() {
    val mHubProcessesFromRoom = MHubProcessRoom.getAll()
    if (mHubProcessesFromRoom.size != mHubProcesses.size) {
        mHubProcesses.clear()
        mHubProcesses.addAll(mHubProcessesFromRoom)
    }
    mHubProcesses.forEachIndexed { _, mHubProcess ->
        val newMHubProcess = updateMhubProcessBluetoothSocketState(mHubProcess)
        MHubProcessRoom.storeOrUpdate(newMHubProcess)
    }

    sendLocalMhubsUpdate(mHubProcessesFromRoom)
}
