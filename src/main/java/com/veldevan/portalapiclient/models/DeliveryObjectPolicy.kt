/*
 * Gson model wrapping one nullable delivery person contact.
 */
package com.veldevan.portalapiclient.models

import com.google.gson.annotations.SerializedName

class DeliveryObjectPolicy {
    @SerializedName("DeliveryPerson")
    var deliveryPerson: Contacts? = null
}
