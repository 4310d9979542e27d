/*
 * Gson model of a player's Experience value; null when the reply omits it.
 */
package com.veldevan.portalapiclient.models.gzone

import com.google.gson.annotations.SerializedName

class GZonePlayer {
    @SerializedName("Experience")
    var experience: Int? = null
}
