/*
 * Declares the presenter and view interfaces for the trophies screen. The presenter is attached to
 * a view and starts loads. The view receives loading status, badges, experience data, a currency
 * amount and network errors.
 */
package com.veldevan.mamba.gamification

import com.veldevan.portalapiclient.ServiceError
import com.veldevan.portalapiclient.models.gzone.GZoneExperienceLevel

interface TrophiesCabinetContract {

    interface Presenter {

        fun subscribe(view: View)
        fun unSubscribe()

        fun loadGameInfo(forceRefresh: Boolean)
        fun loadExperienceData()

    }

    interface View {

        fun isClosing(): Boolean
        fun dataLoadingStatusChanged(loading: Boolean)

        fun onBadgesLoaded(rewards: List<RewardBadgeView>)
        fun onExperienceDataLoaded(
            minLevel: Int,
            maxLevel: Int,
            experienceBalance: Int,
            experienceLevel: GZoneExperienceLevel?,
            nextLevel: GZoneExperienceLevel?
        )

        fun onGCurrencyAmountFetched(currencyAmount: String)
        fun onNetworkError(error: ServiceError, errorMessage: String?)

    }

}
