/*
 * Gson model holding trial dates as raw strings and a finished flag that stays false when the JSON
 * omits it.
 */
package com.veldevan.portalapiclient

import com.google.gson.annotations.SerializedName

class TrialFlow {

    @SerializedName("CurrentDate")
    var currentDate: String? = null

    @SerializedName("IsFinished")
    var isFinished: Boolean = false

    @SerializedName("RegistrationDate")
    var registrationData: String? = null

    @SerializedName("TrialEndDate")
    var trialEndDate: String? = null

}
