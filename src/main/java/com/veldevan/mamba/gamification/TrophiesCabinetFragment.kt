/*
 * Shows a grid of reward badges and an experience level bar, filled in by a presenter through the
 * TrophiesCabinetContract view callbacks. The presenter is created and subscribed in onCreate and
 * unsubscribed in onDestroy. The view is bound in onViewCreated, which then triggers the first
 * load. The initial load, swipe-to-refresh and the vehicle change receiver all go through
 * loadData. The presenter replies through onBadgesLoaded, onExperienceDataLoaded, onNetworkError
 * and dataLoadingStatusChanged, and these toggle the content and empty views and feed the adapter
 * and progress bar.
 */
package com.veldevan.mamba.gamification

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.graphics.Rect
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.veldevan.mamba.AbsFragment
import com.veldevan.mamba.R
import com.veldevan.mamba.models.AlertView
import com.veldevan.mamba.utils.logAnalyticsEvent
import com.veldevan.mamba.view.LevelProgressBar
import com.veldevan.portalapiclient.PortalApiClient
import com.veldevan.portalapiclient.ServiceError
import com.veldevan.portalapiclient.models.gzone.GZoneExperienceLevel

class TrophiesCabinetFragment : AbsFragment(), BadgeClickListener, TrophiesCabinetContract.View {

    private lateinit var gridLayoutManager: RecyclerView.LayoutManager
    private lateinit var linearLayoutManager: RecyclerView.LayoutManager
    private lateinit var badgesGridAdapter: BadgesGridAdapter
    private lateinit var presenter: TrophiesCabinetContract.Presenter
    private lateinit var selectedVehicleChangeReceiver: SelectedVehicleChangeReceiver
    /**
     * Read once in onCreate from R.dimen.trophies_card_margin as whole pixels, and used only by
     * mChallengesDecoration.
     */
    private var cardsMargin: Int = 0

    /**
     * Nullable because it is only found in onViewCreated, so dataLoadingStatusChanged can run
     * safely before the view exists.
     */
    private var swipeRefreshLayout: SwipeRefreshLayout? = null

    override val analyticsEvent: String
        get() = "GAMIFICATION"

    /**
     * Puts cardsMargin above every card except the one at adapter position 0. With a 16 px margin,
     * item 0 gets a top of 0 and items 1, 2 and so on get 16.
     */
    private val mChallengesDecoration = object : RecyclerView.ItemDecoration() {
        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
            when {
                parent.getChildAdapterPosition(view) != 0 -> // no top margin for the first item
                    outRect.top = cardsMargin
                else -> outRect.top = 0
            }
        }
    }

    /**
     * Reloads both the game info and the experience data without forcing a refresh whenever its
     * broadcast arrives.
     */
    private inner class SelectedVehicleChangeReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, receiverIntent: Intent) {
            loadData(false)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The grid layout manager and the adapter take the same column count, so the adapter's
        // column logic matches the real layout.
        gridLayoutManager = GridLayoutManager(context, GRID_COLUMNS_COUNT)
        linearLayoutManager = LinearLayoutManager(context)
        badgesGridAdapter = BadgesGridAdapter(this, GRID_COLUMNS_COUNT)

        // Subscribing here means the presenter can call back into this view before onViewCreated
        // has run.
        presenter = TrophiesCabinetPresenter()
        presenter.subscribe(this)

        selectedVehicleChangeReceiver = SelectedVehicleChangeReceiver()

        cardsMargin = resources.getDimensionPixelSize(R.dimen.trophies_card_margin)
    }

    override fun onCreateView(inflater: LayoutInflater,
                              container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_trophies_cabinet, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // A pull-to-refresh forces a refresh, unlike the initial and broadcast-driven loads.
        swipeRefreshLayout = requireView().findViewById(R.id.swipe_refresh_layout)
        swipeRefreshLayout?.setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                loadData(true)
            }
        })

        requireView().findViewById<RecyclerView>(R.id.badges_grid).layoutManager = gridLayoutManager
        (requireView().findViewById<RecyclerView>(R.id.badges_grid).itemAnimator as SimpleItemAnimator).supportsChangeAnimations = false
        requireView().findViewById<RecyclerView>(R.id.badges_grid).adapter = badgesGridAdapter

        requireView().findViewById<RecyclerView>(R.id.badges_grid).layoutManager = gridLayoutManager
        requireView().findViewById<RecyclerView>(R.id.badges_grid).removeItemDecoration(mChallengesDecoration)
        requireView().findViewById<RecyclerView>(R.id.badges_grid).adapter = badgesGridAdapter

        // The first load runs once the views exist, because every callback it triggers looks them
        // up through requireView().
        loadData(false)
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onPause() {
        super.onPause()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Ends the subscription made in onCreate.
        presenter.unSubscribe()
    }

    override fun onBadgeClicked(badge: RewardBadgeView) {
        val description = badge.description
        val imageUrl = PortalApiClient.getInstance().getGZoneImageUrl(badge.imageId, null)
        // The event name comes from the badge name with spaces turned into underscores and then
        // lowercased. An earned badge named "Road Trip" logs BADGE_UNLOCK_road_trip, while any
        // other state logs BADGE_LOCK_road_trip.
        val event = if (badge.state === STATE.EARNED)
            "BADGE_UNLOCK_" + badge.name.replace(" ", "_").toLowerCase()
        else
            "BADGE_LOCK_" + badge.name.replace(" ", "_").toLowerCase()
        logAnalyticsEvent(event)
        AlertView.showBadge(
                requireActivity(),
                badge.name,
                description,
                getString(R.string.ok),
                imageUrl)
    }

    /**
     * Reports closing when the fragment is detached from its activity or that activity is
     * finishing.
     */
    override fun isClosing(): Boolean {
        return activity == null || requireActivity().isFinishing
    }

    override fun onNetworkError(error: ServiceError, errorMessage: String?) {
        // The empty message replaces the content only when no badges were loaded before. Otherwise
        // the badges already shown stay visible after the error.
        if (badgesGridAdapter.rewards.isEmpty()) {
            requireView().findViewById<RelativeLayout>(R.id.contentLayout).visibility = View.INVISIBLE
            requireView().findViewById<TextView>(R.id.empty_view).visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.empty_view).text = "Bient\u00f4t disponible"
        } else {
            requireView().findViewById<RelativeLayout>(R.id.contentLayout).visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.empty_view).visibility = View.GONE
        }
    }

    override fun onGCurrencyAmountFetched(currencyAmount: String) {
    }

    override fun dataLoadingStatusChanged(loading: Boolean) {
        // The refresh spinner follows the presenter's loading state, and does nothing while the
        // layout is not yet bound.
        swipeRefreshLayout?.run { isRefreshing = loading }
    }

    override fun onBadgesLoaded(rewards: List<RewardBadgeView>) {

        // The empty view is shown in place of the content when the list is empty, but the adapter
        // is still updated below either way.
        if (rewards.isEmpty()) {
            requireView().findViewById<RelativeLayout>(R.id.contentLayout).visibility = View.INVISIBLE
            requireView().findViewById<TextView>(R.id.empty_view).visibility = View.VISIBLE
        } else {
            requireView().findViewById<RelativeLayout>(R.id.contentLayout).visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.empty_view).visibility = View.GONE
        }

        badgesGridAdapter.updateData(rewards)
    }

    override fun onExperienceDataLoaded(minLevel: Int, maxLevel: Int,
                                        experienceBalance: Int, experienceLevel: GZoneExperienceLevel?,
                                        nextLevel: GZoneExperienceLevel?) {

        // make sure we have some levels
        if (maxLevel <= minLevel || experienceLevel == null) {
            // Leaves the bar and label unchanged when the level range is empty or inverted, or
            // when there is no current level.
            return
        }

        requireView().findViewById<LevelProgressBar>(R.id.levelProgressBar).apply {
            this.min = minLevel
            this.max = maxLevel

            // Only the bar position is capped, not the label. With min 0, max 1000 and a balance
            // of 1250, progress is 1000 while the label shows 1250 points.
            val progressValue = Math.min(experienceBalance, maxLevel)
            this.progress = progressValue
            this.label = getString(R.string.points, experienceBalance)
        }

        var progressLabelText: String? = experienceLevel.name
        if (nextLevel != null) {
            // With nextLevel.experienceFrom at 500 and a balance of 320, the label adds 180 points
            // to reach the next level's name.
            val pointsToNextLevel = nextLevel.experienceFrom - experienceBalance
            progressLabelText += " " + getString(R.string.points_to_next_level, pointsToNextLevel, nextLevel.name)
        }

        requireView().findViewById<TextView>(R.id.levelLabel).text = progressLabelText
    }

    /**
     * Only the game info load receives forceRefresh, while the experience data load takes no flag.
     */
    private fun loadData(forceRefresh: Boolean) {
        presenter.loadGameInfo(forceRefresh)
        presenter.loadExperienceData()
    }

    companion object {

        @Deprecated("")
        private val GRID_COLUMNS_COUNT = 3
    }
}
