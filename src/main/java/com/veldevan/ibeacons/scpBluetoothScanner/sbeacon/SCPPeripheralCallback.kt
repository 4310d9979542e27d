package com.veldevan.ibeacons.scpBluetoothScanner.sbeacon

interface SCPPeripheralCallback {
    /********
     *
     * Called when the Device was connected successfully.
     */
    fun onBeaconConnectedSuccessfully()


    /********
     *
     * Called when the connection to the device failed.
     */
    fun onBeaconConnectionFailed()
}
