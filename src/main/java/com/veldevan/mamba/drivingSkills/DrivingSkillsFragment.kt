/*
 * Shows driving statistics for a seven-day or a thirty-day range: total distance and time, an
 * overall star score with an icon and feedback, and star ratings for acceleration, braking and
 * cornering. The fragment acts as the view of a presenter that it creates and subscribes in
 * onCreateView. It asks the presenter for summary, skills and events, and the presenter answers
 * through the callbacks below. Loaded items are kept in fields, so later taps can open advice or
 * popups without another load. Tabs, swipe-to-refresh and taps on the icons choose what to load
 * and for how many days.
 */
package com.veldevan.mamba.drivingSkills

import android.animation.ValueAnimator
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RatingBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.veldevan.mamba.AbsFragment
import com.veldevan.mamba.R
import com.veldevan.mamba.dashboard.DashboardAdapter
import com.veldevan.mamba.models.AlertView
import com.veldevan.mamba.utils.EventType
import com.veldevan.mamba.utils.logAnalyticsEvent
import com.veldevan.portalapiclient.ServiceError
import com.veldevan.portalapiclient.models.AnalyticsExpression
import com.veldevan.portalapiclient.models.DrivingFeedback
import com.veldevan.portalapiclient.models.DrivingSummary
import com.veldevan.portalapiclient.models.Event

class DrivingInfoFragment : AbsFragment(), DrivingInfoContract.View {

    /**
     * Replaced on each onCreateView; the old instance is unsubscribed first so only one presenter
     * reports to this fragment.
     */
    private lateinit var presenter: DrivingInfoContract.Presenter

    /**
     * View references are assigned in onCreateView and read with safe calls elsewhere.
     */
    private var monthTab: RelativeLayout? = null
    private var sevenDaysTab: RelativeLayout? = null
    private var swipeRefreshLayout: SwipeRefreshLayout? = null
    private var drivingTimeTextView: TextView? = null
    private var distanceTextView: TextView? = null
    private var scoreRatingBar: RatingBar? = null
    private var scoreFeedbackDetails: TextView? = null
    private var scoreFeedbackLayout: RelativeLayout? = null
    private var accelerationRatingBar: RatingBar? = null
    private var accelerationInfoButton: Button? = null
    private var breakingRatingBar: RatingBar? = null
    private var breakingInfoButton: Button? = null
    private var corneringRatingBar: RatingBar? = null
    private var corneringInfoButton: Button? = null
    private var feedbackTitle: TextView? = null
    private var feedbackDetails: TextView? = null
    private var feedbackLayout: RelativeLayout? = null

    /**
     * Chooses the range: passed as-is to the presenter's summary and skills loads, and mapped to 7
     * or 30 days for event loads.
     */
    private var sevenDaysSelected: Boolean = true
    /**
     * Written by every updateRatingBar call, so it holds the value of whichever bar was updated
     * last.
     */
    private var scoreRatingValue: Float = 0.toFloat()
    /**
     * Becomes true once the feedback panel has had its first layout pass, so its height is known
     * for the slide-in animation.
     */
    private var feedbackLayoutAppeared: Boolean = false
    /**
     * Latest item of each type; a load that lacks a type keeps the earlier item for it.
     */
    private var globalItem: DrivingSkillsItem? = null
    private var accelerationItem: DrivingSkillsItem? = null
    private var breakingItem: DrivingSkillsItem? = null
    private var corneringItem: DrivingSkillsItem? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        // The presenter is set up before any view lookups because updateTabs at the end of this
        // method already starts a load.
        val view = inflater.inflate(R.layout.fragment_driving_skills, container, false)

        if (this::presenter.isInitialized) {
            presenter.unSubscribe()
        }
        presenter = DrivingInfoPresenter()
        presenter.subscribe(this)

        sevenDaysTab = view.findViewById(R.id.seven_days_tab)
        monthTab = view.findViewById(R.id.month_tab)
        swipeRefreshLayout = view.findViewById(R.id.swipe_refresh_layout)
        distanceTextView = view.findViewById(R.id.driving_assessment_distance_text)
        drivingTimeTextView = view.findViewById(R.id.driving_assessment_time_text)
        scoreRatingBar = view.findViewById(R.id.driving_assessment_stars)
        scoreFeedbackDetails = view.findViewById(R.id.score_feedback_details)
        scoreFeedbackLayout = view.findViewById(R.id.score_feedback_layout)
        accelerationRatingBar = view.findViewById(R.id.acceleration_stars)
        breakingRatingBar = view.findViewById(R.id.breaking_stars)
        corneringRatingBar = view.findViewById(R.id.cornering_stars)
        feedbackTitle = view.findViewById(R.id.feedback_title)
        feedbackDetails = view.findViewById(R.id.feedback_details)
        feedbackLayout = view.findViewById(R.id.feedback_details_layout)
        // One-shot listener: it removes itself on the first layout. If skills arrived before
        // layout, the random advice is shown here; otherwise onDrivingSkillsLoaded shows it.
        // Whichever of the two happens second triggers it.
        with(feedbackLayout!!.viewTreeObserver) {
            addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                @Suppress("DEPRECATION")
                override fun onGlobalLayout() {
                    feedbackLayout!!.viewTreeObserver.removeOnGlobalLayoutListener(this)
                    feedbackLayoutAppeared = true
                    if (accelerationItem != null || breakingItem != null || corneringItem != null) {
                        showRandomFeedbackDescription()
                    }
                }
            })
        }

        accelerationInfoButton = view.findViewById(R.id.acceleration_info_button)
        // Info buttons open a popup with the item's general description; their enabled state is
        // set in updateDrivingSkills.
        accelerationInfoButton?.setOnClickListener {
            logAnalyticsEvent("INFO_ACCEL")
            accelerationItem?.feedback?.let {
                showCommonFeedbackDescription(it, R.drawable.ic_info_popup)
            }
        }
        breakingInfoButton = view.findViewById(R.id.breaking_info_button)
        breakingInfoButton?.setOnClickListener {
            logAnalyticsEvent("INFO_BRAKE")
            breakingItem?.feedback?.let {
                showCommonFeedbackDescription(it, R.drawable.ic_info_popup)
            }
        }
        corneringInfoButton = view.findViewById(R.id.cornering_info_button)
        corneringInfoButton?.setOnClickListener {
            logAnalyticsEvent("INFO_CORNER")
            corneringItem?.feedback?.let {
                showCommonFeedbackDescription(it, R.drawable.ic_info_popup)
            }
        }
        // Tapping a skill row puts that item's advice in the feedback panel, without animation.
        view.findViewById<LinearLayout>(R.id.acceleration_layout).setOnClickListener {
            logAnalyticsEvent("ADVICE_ACCEL")
            accelerationItem?.let { showFeedbackDescription(it) }
        }
        view.findViewById<LinearLayout>(R.id.breaking_layout).setOnClickListener {
            logAnalyticsEvent("ADVICE_BRAKE")
            breakingItem?.let { showFeedbackDescription(it) }
        }
        view.findViewById<LinearLayout>(R.id.cornering_layout).setOnClickListener {
            logAnalyticsEvent("ADVICE_CORNER")
            corneringItem?.let { showFeedbackDescription(it) }
        }

        // Icon taps load that skill's events for 7 or 30 days; the types passed decide which
        // no-events message onEventsLoaded shows.
        view.findViewById<ImageView>(R.id.accelerationIcon).setOnClickListener {
            logAnalyticsEvent("AREA_ACCEL")
            presenter.loadEvents(arrayOf(EventType.ACCELERATION, EventType.ACCELERATION_BEHAVIOUR), if (sevenDaysSelected) 7 else 30)
        }
        view.findViewById<ImageView>(R.id.breakingIcon).setOnClickListener {
            logAnalyticsEvent("AREA_BRAKE")
            presenter.loadEvents(arrayOf(EventType.BRAKING, EventType.BRAKING_BEHAVIOUR), if (sevenDaysSelected) 7 else 30)
        }
        view.findViewById<ImageView>(R.id.corneringIcon).setOnClickListener {
            logAnalyticsEvent("AREA_CORNER")
            presenter.loadEvents(arrayOf(EventType.CORNERING_BEHAVIOUR), if (sevenDaysSelected) 7 else 30)
        }

        sevenDaysTab?.setOnClickListener { selectSevenDaysTab() }
        monthTab?.setOnClickListener { selectMonthTab() }
        // Triggers the first load.
        updateTabs()

        swipeRefreshLayout?.setOnRefreshListener {
            // Only a swipe forces a refresh; tab changes load with forceRefresh false.
            loadData(true)
        }

        return view
    }

    override fun onDestroy() {
        presenter.unSubscribe()
        super.onDestroy()
    }

    /**
     * True when the fragment is detached from its activity or the activity is finishing.
     */
    override fun isClosing(): Boolean {
        return activity == null || activity!!.isFinishing
    }

    override fun onLoadingStatusChange(inProgress: Boolean) {
        // Keeps the swipe spinner in step with the presenter's loads.
        swipeRefreshLayout?.isRefreshing = inProgress
    }

    override fun onSummaryLoaded(summary: DrivingSummary?) {
        if (summary != null) {
            distanceTextView?.text = DashboardAdapter.styledDistance(summary.drivingDistance)
            // Divided by 60 before styledDuration, and toInt truncates: a drivingTime of 150
            // becomes 2.5, then 2.
            val minutes = summary.drivingTime / 60.toDouble()
            drivingTimeTextView?.text = DashboardAdapter.styledDuration(minutes.toInt())
        }
    }

    override fun onDrivingSkillsLoaded(drivingSkillsList: List<DrivingSkillsItem>?) {
        // Taken before the items are overwritten, so it is true only while no skill item has been
        // stored yet, which marks the first load.
        val oldItemsEmpty = accelerationItem == null && breakingItem == null && corneringItem == null

        // A null list changes nothing and leaves the stored items as they are.
        if (drivingSkillsList != null) {
            // If a type appears more than once, the last one in the list wins.
            drivingSkillsList.forEach {
                when (it.type) {
                    DrivingSkillsItem.TYPE.GLOBAL -> globalItem = it
                    DrivingSkillsItem.TYPE.ACCELERATION -> accelerationItem = it
                    DrivingSkillsItem.TYPE.BREAKING -> breakingItem = it
                    DrivingSkillsItem.TYPE.CORNERING -> corneringItem = it
                    else -> {}
                }
            }
            updateDrivingSkills()

            if (oldItemsEmpty && feedbackLayoutAppeared) {
                showRandomFeedbackDescription()
            }
        }
    }

    /**
     * Failures leave the screen showing whatever was loaded before.
     */
    override fun onNetworkError(error: ServiceError) {
        // ignore
    }

    override fun onEventsLoaded(types: Array<Int>, events: List<Event>) {
        // Zero means no message; it stays zero when events were found or no type matched.
        var stringId = 0
        if (events.isNotEmpty()) {
            context?.let {
                DangerZonesActivity.showEvents(it, events as ArrayList<Event>)
            }
        } else {
            // Checked in this order, so an array holding both acceleration and braking types shows
            // the acceleration message.
            when {
                types.contains(EventType.ACCELERATION_BEHAVIOUR) -> stringId = R.string.msg_no_acceleration_events
                types.contains(EventType.BRAKING_BEHAVIOUR) -> stringId = R.string.msg_no_braking_events
                types.contains(EventType.CORNERING_BEHAVIOUR) -> stringId = R.string.msg_no_cornering_events
            }
        }

        if (stringId != 0) {
            Toast.makeText(context, stringId, Toast.LENGTH_SHORT).show()
        }
    }

    private fun updateDrivingSkills() {
        // The global bar is updated first, so the icon choice below reads the global value when
        // the global item has an expression.
        globalItem?.expression?.let { updateRatingBar(scoreRatingBar, it) }

        globalItem?.feedback?.let {
            // The panel is redrawn and animated only when the description text changes, not on
            // every load.
            if (it.description != scoreFeedbackDetails!!.text) {
                // Read before the text changes: a negative top margin means the panel still sits
                // above its place and has to slide in.
                val topMargin = (scoreFeedbackLayout!!.layoutParams as ViewGroup.MarginLayoutParams).topMargin
                scoreFeedbackDetails!!.text = it.description
                val score = scoreRatingValue
                // Values outside 0–5 fall to the else branch and get the perfect icon. The bounds
                // are Float like the score, so a score of exactly 4.1 or 4.6 opens its own range.
                val iconId = when {
                    score >= 4.6f && score <= 5.0f -> R.drawable.score_perfect
                    score >= 4.1f && score < 4.6f -> R.drawable.score_very_good
                    score >= 1.0f && score < 4.1f -> R.drawable.score_good
                    score >= 0.0f && score < 1.0f -> R.drawable.score_bad
                    else -> R.drawable.score_perfect
                }
                // Skipped when the fragment no longer has its view.
                view?.findViewById<ImageView>(R.id.info_icon)?.setImageDrawable(resources.getDrawable(iconId))
                // Example: a score of 4.3 picks score_very_good, and a margin of -120 starts the
                // slide from -height back to zero.
                if (topMargin < 0) {
                    animateFeedbackDescription(scoreFeedbackLayout!!)
                }
            }
        }

        if (accelerationItem == null) {
            accelerationInfoButton?.isEnabled = false
        } else {
            // Enabled only when both title and commonDescription exist, the same check
            // showCommonFeedbackDescription makes before showing its popup.
            accelerationInfoButton?.isEnabled = accelerationItem?.feedback?.commonDescription != null && accelerationItem?.feedback?.title != null
            accelerationItem?.expression?.let { updateRatingBar(accelerationRatingBar, it) }
        }

        if (breakingItem == null) {
            breakingInfoButton?.isEnabled = false
        } else {
            breakingInfoButton?.isEnabled = breakingItem?.feedback?.commonDescription != null && breakingItem?.feedback?.title != null
            breakingItem?.expression?.let { updateRatingBar(breakingRatingBar, it) }
        }

        if (corneringItem == null) {
            corneringInfoButton?.isEnabled = false
        } else {
            corneringInfoButton?.isEnabled = corneringItem?.feedback?.commonDescription != null && corneringItem?.feedback?.title != null
            corneringItem?.expression?.let { updateRatingBar(corneringRatingBar, it) }
        }
    }

    /**
     * Picks one skill item with a description and shows its advice, then slides the panel in. With
     * no candidates it returns before the animation.
     */
    private fun showRandomFeedbackDescription() {
        val items = ArrayList<DrivingSkillsItem>()

        if (accelerationItem?.feedback?.description != null) {
            items.add(accelerationItem!!)
        }
        if (breakingItem?.feedback?.description != null) {
            items.add(breakingItem!!)
        }
        if (corneringItem?.feedback?.description != null) {
            items.add(corneringItem!!)
        }

        if (items.size == 0) {
            return
        } else if (items.size == 1) {
            showFeedbackDescription(items[0])
        } else {
            // Math.random is in [0, 1), so the index runs from 0 to size - 1; with 3 items and 0.7
            // it is 2.
            val randomIndex = (Math.random() * items.size).toInt()
            showFeedbackDescription(items[randomIndex])
        }

        animateFeedbackDescription(feedbackLayout!!)
    }

    private fun animateFeedbackDescription(layout: RelativeLayout) {
        // Starting at minus the current height places the panel fully above its slot; it ends at a
        // top margin of zero.
        val animator = ValueAnimator.ofFloat(-layout.height.toFloat(), 0.toFloat())
        animator.interpolator = AccelerateDecelerateInterpolator()
        animator.duration = 800
        // Slides the layout in by moving its top margin up to zero
        animator.addUpdateListener {
            val params = layout.layoutParams as ViewGroup.MarginLayoutParams
            params.topMargin = (it.animatedValue as Float).toInt()
            // Assigning the params back requests a new layout on each frame.
            layout.layoutParams = params
        }
        animator.start()
    }

    /**
     * Null title or description clears the text view.
     */
    private fun showFeedbackDescription(skillsItem: DrivingSkillsItem?) {
        feedbackTitle?.text = skillsItem?.feedback?.title
        feedbackDetails?.text = skillsItem?.feedback?.description
    }

    private fun showCommonFeedbackDescription(drivingFeedback: DrivingFeedback, iconId: Int?) {
        // The popup is shown only with title, description and an attached activity; otherwise the
        // tap does nothing.
        if (drivingFeedback.title != null && drivingFeedback.commonDescription != null && activity != null) {
            AlertView.show(activity!!, drivingFeedback.title!!, drivingFeedback.commonDescription!!, getString(R.string.ok), iconId)
        }
    }

    private fun updateRatingBar(ratingBar: RatingBar?, expression: AnalyticsExpression) {
        // A null bar skips the update and also leaves scoreRatingValue unchanged.
        ratingBar?.let {
            scoreRatingValue = expression.value!!.toFloat()
            animateRatingBar(it, scoreRatingValue)
        }
    }

    private fun animateRatingBar(ratingBar: RatingBar, newValue: Float) {
        // Equal values skip the animation; otherwise the bar moves from its current rating over
        // 500 ms.
        if (ratingBar.rating != newValue) {
            val animator = ValueAnimator.ofFloat(ratingBar.rating, newValue)
            animator.duration = 500
            animator.addUpdateListener { ratingBar.rating = it.animatedValue as Float }
            animator.start()
        }
    }

    private fun updateTabs() {
        // Starts the tab matching the flag. The flag begins true, so the first view opens on
        // the seven-day range. Either branch sets the flag and calls loadData(false), so this line
        // also triggers the initial load.
        if (sevenDaysSelected) selectSevenDaysTab() else selectMonthTab()
    }

    private fun loadData(forceRefresh: Boolean) {
        // Summary and skills are always requested for the same range and refresh mode.
        presenter.loadSummary(sevenDaysSelected, forceRefresh)
        presenter.loadDrivingSkills(sevenDaysSelected, forceRefresh)
    }

    private fun selectSevenDaysTab() {
        // Selection states only flip when the tab is not already selected, but the flag and load
        // always run. Tapping the active tab therefore reloads it without forcing a refresh.
        if (sevenDaysTab != null && sevenDaysTab?.isSelected == false) {
            sevenDaysTab?.isSelected = true
            monthTab?.isSelected = false
        }
        sevenDaysSelected = true
        loadData(false)
    }

    private fun selectMonthTab() {
        if (monthTab != null && monthTab?.isSelected == false) {
            monthTab?.isSelected = true
            sevenDaysTab?.isSelected = false
        }
        sevenDaysSelected = false
        loadData(false)
    }

    /**
     * Name reported for this screen to analytics.
     */
    override val analyticsEvent: String get() {
        return "FEEDBACK"
    }
}
