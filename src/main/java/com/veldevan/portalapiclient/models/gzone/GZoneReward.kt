/*
 * Gson model of one reward with its image id, name and description, each null when absent.
 */
package com.veldevan.portalapiclient.models.gzone

import com.google.gson.annotations.SerializedName

class GZoneReward {
    @SerializedName("ImageId")
    var imageId: String? = null

    @SerializedName("Name")
    var name: String? = null

    @SerializedName("Description")
    var description: String? = null
}
