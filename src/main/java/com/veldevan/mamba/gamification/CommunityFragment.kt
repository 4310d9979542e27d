/*
 * Community screen that acts as the View of CommunityContract. It creates and subscribes a
 * CommunityPresenter in onCreate and unsubscribes it in onDestroy, so the presenter lives as long
 * as the fragment rather than its view. Game info is loaded when the view is created, forcibly on
 * swipe-to-refresh, and without force when SelectedVehicleChangeReceiver fires. Results only
 * switch between the scroll view and the empty view; the currency and experience callbacks do
 * nothing. Badge taps open an alert showing the badge.
 */
package com.veldevan.mamba.gamification

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RatingBar
import android.widget.TextView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.veldevan.mamba.AbsFragment
import com.veldevan.mamba.R
import com.veldevan.mamba.models.AlertView
import com.veldevan.portalapiclient.PortalApiClient
import com.veldevan.portalapiclient.ServiceError
import com.veldevan.portalapiclient.models.ExperienceLevel

class CommunityFragment : AbsFragment(), BadgeClickListener, CommunityContract.View {
    private var swipeRefreshLayout: SwipeRefreshLayout? = null
    private lateinit var presenter: CommunityContract.Presenter
    /**
     * Created in onCreate; it reloads game info without forcing a refresh whenever it receives a
     * broadcast.
     */
    private var selectedVehicleChangeReceiver: SelectedVehicleChangeReceiver? = null

    private inner class SelectedVehicleChangeReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, receiverIntent: Intent) {
            presenter.loadGameInfo(false)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        presenter = CommunityPresenter()
        // Callbacks that use requireView need the view to exist; the first loadGameInfo call comes
        // from onViewCreated.
        presenter.subscribe(this)
        selectedVehicleChangeReceiver = SelectedVehicleChangeReceiver()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_community, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        swipeRefreshLayout = requireView().findViewById(R.id.swipe_refresh_layout)

        if (swipeRefreshLayout != null) {
            // Pull-to-refresh asks for a forced reload.
            swipeRefreshLayout!!.setOnRefreshListener { presenter.loadGameInfo(true) }
        }

        // Called after swipeRefreshLayout is set, so dataLoadingStatusChanged can show the spinner
        // for the first load.
        presenter.loadGameInfo(false)

        // Size the rating bars to the height of the star drawable
        val myRatingBar = requireView().findViewById<RatingBar>(R.id.my_rating)
        val myRatingBarParams = myRatingBar.layoutParams
        myRatingBarParams.height = resources.getDrawable(R.drawable.yellow_star_empty).intrinsicHeight
        myRatingBar.setLayoutParams(myRatingBarParams)
        val communityRatingBar = requireView().findViewById<RatingBar>(R.id.community_rating)
        val communityRatingBarParams = communityRatingBar.layoutParams
        communityRatingBarParams.height = resources.getDrawable(R.drawable.yellow_star_empty).intrinsicHeight
        communityRatingBar.setLayoutParams(communityRatingBarParams)
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onPause() {
        super.onPause()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Pairs with subscribe in onCreate, so the presenter releases this fragment when the
        // fragment is destroyed.
        presenter.unSubscribe()
    }

    /**
     * The image URL comes from the badge's imageId through the portal client, and the name,
     * description and URL go to AlertView.
     */
    override fun onBadgeClicked(badge: RewardBadgeView) {
        val badgeDescription = badge.description
        val imageUrl = PortalApiClient.getInstance()
            .getGZoneImageUrl(badge.imageId, null)
        AlertView.showBadge(
            requireActivity(), badge.name, badgeDescription, getString(R.string.ok),
            imageUrl
        )
    }

    override fun isClosing(): Boolean {
        // The null check comes first because requireActivity throws when the fragment is detached.
        return activity == null || requireActivity().isFinishing
    }

    /**
     * Content is hidden and the empty view shown; a null message keeps the empty view's current
     * text.
     */
    override fun onNetworkError(error: ServiceError, errorMessage: String?) {
        requireView().findViewById<View>(R.id.scrollView).visibility = View.INVISIBLE
        requireView().findViewById<TextView>(R.id.empty_view).visibility = View.VISIBLE
        if (errorMessage != null) {
            requireView().findViewById<TextView>(R.id.empty_view).text = errorMessage
        }
    }

    override fun dataLoadingStatusChanged(loading: Boolean) {
        swipeRefreshLayout?.isRefreshing = loading
    }

    /**
     * Only whether the list is empty matters here: the scroll view becomes INVISIBLE, keeping its
     * space, and the empty view shows; otherwise the reverse happens with the empty view set to
     * GONE.
     */
    override fun onBadgesLoaded(rewards: List<RewardBadgeView>) {
        if (rewards.isEmpty()) {
            requireView().findViewById<View>(R.id.scrollView).visibility = View.INVISIBLE
            requireView().findViewById<TextView>(R.id.empty_view).visibility = View.VISIBLE
        } else {
            requireView().findViewById<View>(R.id.scrollView).visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.empty_view).visibility = View.GONE
        }
    }

    /**
     * Fixed analytics event name for this screen, overriding the AbsFragment property.
     */
    override val analyticsEvent: String? get() {
        return "GAMIFICATION_COMMUNITY"
    }

    /**
     * Intentionally empty: this screen does not show the currency amount.
     */
    override fun onGCurrencyAmountFetched(currencyAmount: String) {

    }

    /**
     * Intentionally empty: this screen does not show experience level data.
     */
    override fun onExperienceDataLoaded(
        minLevel: Int,
        maxLevel: Int,
        experienceBalance: Int,
        experienceLevel: ExperienceLevel
    ) {

    }
}
