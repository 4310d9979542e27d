/*
 * Builds the community badge list from two reward requests, one for played rounds and one for all
 * games, merged into one shared list. loadGameInfo clears the list, shows loading and starts both
 * calls; each callback appends badges, sets its own finished flag and calls onRewardsResults,
 * which acts only once both flags are set. The merged list is then sorted by state and sent to the
 * view. Every view call is null-safe, so results arriving after unSubscribe are dropped.
 */
package com.veldevan.mamba.gamification

import com.veldevan.portalapiclient.PortalApiClient
import com.veldevan.portalapiclient.ServiceCallback
import com.veldevan.portalapiclient.ServiceResponse
import com.veldevan.portalapiclient.models.gzone.GZoneGame
import com.veldevan.portalapiclient.models.gzone.GZoneRound

class CommunityPresenter: CommunityContract.Presenter {
    //region init

    private var view: CommunityContract.View? = null
    /**
     * Shared by both request callbacks; badges from both responses pile up here until loadGameInfo
     * clears it for the next load.
     */
    private val universalRewardBadges = mutableListOf<RewardBadgeView>()

    private var gameInfoRequestInProgress = false

    //endregion

    override fun subscribe(view: CommunityContract.View) {
        this.view = view
    }

    override fun unSubscribe() {
        this.view = null
    }

    //region rewards

    private var earnedRewardsRequestFinished = false
    private var notEarnedRewardsRequestFinished = false

    private fun onRewardsResults() {
        // Join point for the two requests: only the callback that finishes second gets past this
        // check, and both flags are reset first so the next loadGameInfo waits for two fresh
        // results.
        if (earnedRewardsRequestFinished && notEarnedRewardsRequestFinished) {
            notEarnedRewardsRequestFinished = false
            earnedRewardsRequestFinished = false

            // Sorted by the declaration order of STATE
            val sortedList = universalRewardBadges.sortedWith(compareBy { badge -> badge.state })

            checkIfAllRequestsFinished()

            // Badges added as IN_PROGRESS, AVAILABLE, EARNED reach the view as EARNED, AVAILABLE,
            // IN_PROGRESS; the sort is stable, so equal states keep the order they were added in.
            view?.onBadgesLoaded(sortedList)
        }
    }

    private fun getCurrentlyEarnedRewards() {
        PortalApiClient.getInstance().getGZoneRounds(object: ServiceCallback<ServiceResponse<List<GZoneRound>>> {
            override fun onResult(response: ServiceResponse<List<GZoneRound>>) {
                if (response.isSuccessful) {
                    response.result?.forEach { round ->
                        round.game?.rewards?.forEach {
                            val badge = RewardBadgeView()
                            badge.state = if (round.isCompleted) STATE.EARNED else STATE.IN_PROGRESS
                            badge.imageId = it.imageId ?: ""
                            badge.description = ""
                            badge.name = it.name ?: ""

                            // EARNED badges show the reward's own description and IN_PROGRESS ones
                            // the game's; the AVAILABLE branch is not reached here, since the
                            // state above is EARNED or IN_PROGRESS.
                            when (badge.state) {
                                STATE.EARNED -> badge.description = it.description ?: ""
                                STATE.IN_PROGRESS -> badge.description = round.game?.description ?: ""
                                STATE.AVAILABLE -> badge.description = round.game?.description ?: ""
                            }

                            universalRewardBadges.add(badge)
                        }
                    }
                }
                // Set even when the response failed, so a failed request adds no badges but still
                // lets the join complete.
                earnedRewardsRequestFinished = true
                onRewardsResults()
            }
        })
    }

    private fun getNotEarnedRewards() {
        PortalApiClient.getInstance().getGZoneGames(object: ServiceCallback<ServiceResponse<List<GZoneGame>>> {
            override fun onResult(response: ServiceResponse<List<GZoneGame>>) {
                if (response.isSuccessful) {
                    response.result?.forEach { game ->
                        game.rewards.forEach {
                            val badge = RewardBadgeView()
                            badge.state = STATE.AVAILABLE
                            badge.imageId = it.imageId ?: ""
                            badge.description = ""
                            badge.name = it.name ?: ""

                            when (badge.state) {
                                STATE.EARNED -> badge.description = it.description ?: ""
                                STATE.IN_PROGRESS -> badge.description = game.description ?: ""
                                STATE.AVAILABLE -> badge.description = game.description ?: ""
                            }

                            universalRewardBadges.add(badge)
                        }
                    }
                }
                notEarnedRewardsRequestFinished = true
                onRewardsResults()
            }
        })
    }

    //endregion

    override fun loadGameInfo(forceRefresh: Boolean) {
        universalRewardBadges.clear()

        view?.dataLoadingStatusChanged(true)

        getCurrentlyEarnedRewards()
        getNotEarnedRewards()
    }

    private fun checkIfAllRequestsFinished() {
        if (true == view?.isClosing() || isRequestInProgress()) return

        view?.dataLoadingStatusChanged(false)
    }

    private fun isRequestInProgress(): Boolean {
        return gameInfoRequestInProgress
    }


}
