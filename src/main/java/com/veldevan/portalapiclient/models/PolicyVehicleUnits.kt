package com.veldevan.portalapiclient.models

import com.google.gson.annotations.SerializedName

/**
 * Policy vehicle unit expanded with its policy and delivery person.
 */
class PolicyVehicleUnits {
    @SerializedName("Id")
    var id: Int = 0

    @SerializedName("Policy")
    var policy: DeliveryObjectPolicy? = null
}
