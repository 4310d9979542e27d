/*
 * Callback through which the badge grid reports which reward badge cell was tapped.
 */
package com.veldevan.mamba.gamification

interface BadgeClickListener {
    fun onBadgeClicked(badge: RewardBadgeView)
}
