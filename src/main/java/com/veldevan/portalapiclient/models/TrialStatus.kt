/*
 * Groups a trial's registration, driving data and flow state into one object that Gson maps from
 * JSON.
 */
package com.veldevan.portalapiclient.models

import com.google.gson.annotations.SerializedName
import com.veldevan.portalapiclient.TrialFlow
import com.veldevan.portalapiclient.models.post_body.RegistrationBody

/**
 * Any section missing from the JSON stays null, so readers must null-check each one.
 */
class TrialStatus {
    @SerializedName("Registration")
    var registration: RegistrationBody? = null

    @SerializedName("DrivingData")
    var drivingData: DrivingData? = null

    @SerializedName("TrialFlow")
    var trialFlow: TrialFlow? = null
}
