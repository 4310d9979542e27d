package com.veldevan.ibeacons.scpBluetoothScanner.mhub

/**
 *
 * Socket Connection contract among Activities and Manager
 *
 */
interface SocketConnectionChangesContract {
    fun onSocketConnected()
    fun onSocketDisconnected()
    fun onSocketConnectionFailed()
    /**
     * Receives the bytes returned after a socket write.
     */
    fun onSocketWriteResponse(data: ByteArray)
    fun isMHubConnected(): Boolean
}
