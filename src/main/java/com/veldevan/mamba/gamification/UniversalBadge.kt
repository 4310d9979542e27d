package com.veldevan.mamba.gamification

import com.veldevan.portalapiclient.models.Badge
import com.veldevan.portalapiclient.models.Rule
import org.joda.time.DateTime

/**
 * This is a universal badge that holds either the unearned or the earned version of a badge
 */
class UniversalBadge {

    //this is either the earned or unearned version of the badge
    var earnedBadge: Badge? = null
    /**
     * The existing comment says only one of these is expected to be set, and badgeIsEarned tells
     * which.
     */
    var unearnedBadge: Rule? = null

    //these are variables that are shared across the earned or unearned versions of the badge
    var badgeName: String? = null
    var dateCreated: DateTime? = null
    /**
     * This defaults to false, so the badge counts as unearned until it is set.
     */
    var badgeIsEarned: Boolean = false
}
