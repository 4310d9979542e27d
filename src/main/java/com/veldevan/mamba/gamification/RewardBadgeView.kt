/*
 * Holds one reward badge's display data: state, image id, description and name.
 */
package com.veldevan.mamba.gamification

data class RewardBadgeView(
    var state: STATE = STATE.AVAILABLE,
    var imageId: String = "",
    var description: String = "",
    var name: String = ""
)
