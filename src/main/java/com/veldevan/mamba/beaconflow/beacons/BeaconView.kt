/*
 * Pairs a scanned beacon with its subscription details, license plate and a mutable per-item view
 * state.
 */
package com.veldevan.mamba.beaconflow.beacons

import com.veldevan.ibeacons.model.ScpBeacon

data class BeaconView(
    val beacon: ScpBeacon,
    val subscriptionId: Int,
    val subscriptionUnitSerialNumber: String?,
    val licensePlate: String?,
    var viewState: ViewMode = ViewMode.NONE
) {
    enum class ViewMode {
        NONE, LOADING, PAIRED
    }
}
