/*
 * Gathers reward badges and experience progress for a trophies screen from PortalApiClient and
 * passes them to the attached view. loadGameInfo clears the shared badge list and starts a rounds
 * request and a games request; each callback adds badges and sets its own finished flag, and
 * onRewardsResults delivers once both flags are set. loadExperienceData chains a player request
 * and then a levels request. Both paths share one loading indicator, which
 * checkIfAllRequestsFinished turns off only when isRequestInProgress reports nothing pending. A
 * view must be attached with subscribe for any result to be shown; after unSubscribe results are
 * dropped.
 */
package com.veldevan.mamba.gamification

import com.veldevan.mamba.gamification.STATE.AVAILABLE
import com.veldevan.mamba.gamification.STATE.EARNED
import com.veldevan.mamba.gamification.STATE.IN_PROGRESS
import com.veldevan.portalapiclient.PortalApiClient
import com.veldevan.portalapiclient.ServiceCallback
import com.veldevan.portalapiclient.ServiceResponse
import com.veldevan.portalapiclient.models.gzone.GZoneExperienceLevel
import com.veldevan.portalapiclient.models.gzone.GZoneGame
import com.veldevan.portalapiclient.models.gzone.GZonePlayer
import com.veldevan.portalapiclient.models.gzone.GZoneRound

class TrophiesCabinetPresenter : TrophiesCabinetContract.Presenter {
    /**
     * Each flag is set by its own callback and both are reset together in onRewardsResults, so
     * either may arrive first.
     */
    private var earnedRewardsRequestFinished = false
    private var notEarnedRewardsRequestFinished = false
    /**
     * Stops overlapping experience loads; it is cleared in the levels callback, or in the player
     * callback when that request fails.
     */
    internal var experienceRequestInProgress = false
    /**
     * Stays true from loadGameInfo until both reward callbacks have arrived, so reloads are
     * ignored meanwhile.
     */
    private var gameInfoRequestInProgress = false
    internal var view: TrophiesCabinetContract.View? = null
    /**
     * Filled by both reward callbacks and cleared at the start of each loadGameInfo.
     */
    private val universalRewardBadges = ArrayList<RewardBadgeView>()

    override fun subscribe(view: TrophiesCabinetContract.View) {
        this.view = view
    }

    override fun unSubscribe() {
        this.view = null
    }


    private fun onRewardsResults() {
        if (earnedRewardsRequestFinished && notEarnedRewardsRequestFinished) {
            // The flags are reset before checkIfAllRequestsFinished because isRequestInProgress
            // counts them as pending.
            notEarnedRewardsRequestFinished = false
            earnedRewardsRequestFinished = false
            gameInfoRequestInProgress = false
            // The sort is stable, so badges with the same state keep the order in which the
            // responses added them.
            val badgesToReturn = universalRewardBadges.sortedBy { it.state }
            checkIfAllRequestsFinished()
            // With no view attached, the sorted badges are discarded.
            view?.onBadgesLoaded(badgesToReturn)
        }
    }

    private fun getCurrentlyEarnedRewards() {
        PortalApiClient.getInstance().getGZoneRounds(object : ServiceCallback<ServiceResponse<List<GZoneRound>>> {
            override fun onResult(response: ServiceResponse<List<GZoneRound>>) {
                // A failed response adds no badges but still sets the flag, so the pair can still
                // complete.
                if (response.isSuccessful) {
                    // Rounds with a null game are skipped, and each reward of a round's game
                    // becomes one badge.
                    response.result?.forEach { round ->
                        round.game?.let { game ->
                            game.rewards.forEach { reward ->
                                val badge = RewardBadgeView()
                                // A completed round gives EARNED with the reward's description;
                                // otherwise the badge is IN_PROGRESS and shows the game's
                                // description.
                                badge.state = if (round.isCompleted) EARNED else IN_PROGRESS
                                badge.imageId = reward.imageId.orEmpty()
                                badge.description = ""
                                badge.name = reward.name.orEmpty()
                                when (badge.state) {
                                    EARNED -> badge.description = reward.description.orEmpty()
                                    IN_PROGRESS -> badge.description = game.description.orEmpty()
                                    AVAILABLE -> badge.description = game.description.orEmpty()
                                }
                                universalRewardBadges.add(badge)
                            }
                        }

                    }
                }
                earnedRewardsRequestFinished = true
                onRewardsResults()
            }
        })
    }

    private fun getNotEarnedRewards() {
        PortalApiClient.getInstance().getGZoneGames(object : ServiceCallback<ServiceResponse<List<GZoneGame>>> {
            override fun onResult(response: ServiceResponse<List<GZoneGame>>) {
                if (response.isSuccessful) {
                    response.result?.forEach { game ->
                        game.rewards.forEach { reward ->
                            val badge = RewardBadgeView()
                            // The state is fixed here, so the when below always takes the
                            // AVAILABLE branch.
                            badge.state = AVAILABLE
                            badge.imageId = reward.imageId.orEmpty()
                            badge.description = ""
                            badge.name = reward.name.orEmpty()
                            when (badge.state) {
                                EARNED -> badge.description = reward.description.orEmpty()
                                IN_PROGRESS -> badge.description = game.description.orEmpty()
                                AVAILABLE -> badge.description = game.description.orEmpty()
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

    override fun loadGameInfo(forceRefresh: Boolean) {
        // A second call while both reward requests are pending is ignored.
        if (gameInfoRequestInProgress) return
        gameInfoRequestInProgress = true
        // Without clearing, a reload would append a second copy of every badge.
        universalRewardBadges.clear()
        view?.dataLoadingStatusChanged(true)
        // The two requests are not chained, so their callbacks may arrive in either order.
        getCurrentlyEarnedRewards()
        getNotEarnedRewards()
    }

    override fun loadExperienceData() {
        if (experienceRequestInProgress) return
        experienceRequestInProgress = true
        view?.dataLoadingStatusChanged(true)
        PortalApiClient.getInstance().getGZonePlayer(object : ServiceCallback<ServiceResponse<GZonePlayer>> {
            override fun onResult(result: ServiceResponse<GZonePlayer>) {
                if (result.isSuccessful) {
                    // A missing player or experience counts as 0.
                    val currentExperience = result.result?.experience ?: 0
                    PortalApiClient.getInstance().getGZoneExperienceLevels(object : ServiceCallback<ServiceResponse<List<GZoneExperienceLevel>>> {
                        override fun onResult(response: ServiceResponse<List<GZoneExperienceLevel>>) {
                            // This is cleared before the closing check, so a closed view cannot
                            // leave the guard stuck.
                            experienceRequestInProgress = false
                            if (view?.isClosing() == false) {
                                if (response.isSuccessful) {
                                    // For levels 0–100, 100–250 and 250–500, min is 0 and max is
                                    // 500; experience 120 gives current 100–250 and next 250–500.
                                    val levels = response.result?.sortedBy { it.experienceFrom }
                                    val minValue = levels?.firstOrNull()?.experienceFrom ?: 0
                                    val maxValue = levels?.lastOrNull()?.experienceTo ?: 0
                                    // Experience below every level leaves current null; experience
                                    // at or above every start leaves next null.
                                    var currentLevel: GZoneExperienceLevel? = null
                                    var nextLevel: GZoneExperienceLevel? = null

                                    // the last level already reached is current, the first one not yet reached is next
                                    levels?.forEach { level ->
                                        if (currentExperience >= level.experienceFrom) currentLevel = level else if (nextLevel == null) nextLevel = level
                                    }

                                    view?.onExperienceDataLoaded(minValue, maxValue, currentExperience, currentLevel, nextLevel)
                                } else {
                                    view?.onNetworkError(response.errorCode, response.errorMessage)
                                }
                            }
                            // The indicator turns off here only if the reward requests have also
                            // finished.
                            checkIfAllRequestsFinished()
                        }
                    })
                } else {
                    // When the player request fails, the levels request never runs; the loading
                    // indicator is cleared once the reward requests are done too.
                    experienceRequestInProgress = false
                    checkIfAllRequestsFinished()
                    view?.onNetworkError(result.errorCode, result.errorMessage)
                }
            }
        })
    }


    internal fun checkIfAllRequestsFinished() {
        // A null view makes this comparison false, so no view is called.
        if (view?.isClosing() == false && !isRequestInProgress()) {
            view?.dataLoadingStatusChanged(false)
        }
    }

    private fun isRequestInProgress(): Boolean {
        return gameInfoRequestInProgress || experienceRequestInProgress || earnedRewardsRequestFinished || notEarnedRewardsRequestFinished
    }
}
