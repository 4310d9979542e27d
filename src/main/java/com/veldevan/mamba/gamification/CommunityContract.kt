/*
 * Contract between the community screen and its presenter. The view is attached with subscribe and
 * released with unSubscribe. loadGameInfo starts a fetch, and the view receives loading state,
 * badges, currency, experience data and errors. isClosing lets a presenter ask whether the screen
 * is going away.
 */
package com.veldevan.mamba.gamification

import com.veldevan.portalapiclient.ServiceError
import com.veldevan.portalapiclient.models.ExperienceLevel

interface CommunityContract {

    interface Presenter {
        fun subscribe(view: View)
        fun unSubscribe()
        fun loadGameInfo(forceRefresh: Boolean)
    }

    interface View {
        fun onNetworkError(error: ServiceError, errorMessage: String?)
        fun dataLoadingStatusChanged(loading: Boolean)
        fun onBadgesLoaded(rewards: List<RewardBadgeView>)
        fun onGCurrencyAmountFetched(currencyAmount: String)
        fun onExperienceDataLoaded(
            minLevel: Int,
            maxLevel: Int,
            experienceBalance: Int,
            experienceLevel: ExperienceLevel
        )

        fun isClosing(): Boolean
    }
}
