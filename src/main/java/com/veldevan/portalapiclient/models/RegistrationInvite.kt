/*
 * Holds the reply to a registration invite: an optional contact and two flags.
 */
package com.veldevan.portalapiclient.models

import com.google.gson.annotations.SerializedName

/**
 * Both flags default to false when their keys are missing.
 */
class RegistrationInvite {

    @SerializedName("ContactPerson")
    var contactPerson: Contacts? = null

    @SerializedName("PolicyHasUser")
    var policyHasUser = false

    @SerializedName("UserWithSuchNameExists")
    var userWithSuchNameExists = false
}
