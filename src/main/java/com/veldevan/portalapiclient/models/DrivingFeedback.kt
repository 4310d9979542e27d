/*
 * Gson model of one driving feedback entry; each property maps to the PascalCase JSON key in its
 * annotation, and a key absent from the reply leaves its property null.
 */
package com.veldevan.portalapiclient.models

import com.google.gson.annotations.SerializedName

class DrivingFeedback {
    @SerializedName("Key")
    var key: String? = null

    @SerializedName("Title")
    var title: String? = null

    @SerializedName("Description")
    var description: String? = null

    @SerializedName("CommonDescription")
    var commonDescription: String? = null

    @SerializedName("References")
    var references: String? = null
}
