/*
 * Parcelable subscription id and MAC address for passing between Android components.
 */
package com.veldevan.mamba.beaconflow.beacons

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
data class PairBeaconView(var subscriptionId: Int, var macAddress: String) : Parcelable
