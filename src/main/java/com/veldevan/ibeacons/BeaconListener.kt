/*
 * Callback pair reporting whether an operation succeeded or failed.
 */
package com.veldevan.ibeacons

interface BeaconListener {
    fun onSuccess()
    fun onFailure(errorMessage: String)
}
