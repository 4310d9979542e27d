/*
 * Gson model of a game's description and rewards; rewards stays an empty list when the key is
 * absent.
 */
package com.veldevan.portalapiclient.models.gzone

import com.google.gson.annotations.SerializedName

class GZoneGame {
    @SerializedName("Description")
    var description: String? = null

    @SerializedName("Rewards")
    var rewards: List<GZoneReward> = emptyList()
}
