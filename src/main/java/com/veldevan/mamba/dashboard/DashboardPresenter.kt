/*
 * Loads the dashboard data (trips, driving summary, driving skills, avatar and badge count) from
 * the PortalApiClient singleton and pushes each result or error code to the subscribed view. Every
 * load sets its own in-progress flag before its request and clears it in the callback, and the
 * flags together decide when the view's loading indicator is switched on and off. Callbacks do
 * nothing when no view is subscribed or the view reports it is closing, so subscribe must come
 * before any load for results to be shown. Trip grouping and feedback matching run in a coroutine
 * on the main dispatcher before the view gets their result.
 */
package com.veldevan.mamba.dashboard

import android.graphics.BitmapFactory

import com.veldevan.mamba.drivingSkills.DrivingSkillsItem
import com.veldevan.portalapiclient.PortalApiClient
import com.veldevan.portalapiclient.ServiceCallback
import com.veldevan.portalapiclient.ServiceResponse
import com.veldevan.portalapiclient.models.AnalyticsExpression
import com.veldevan.portalapiclient.models.DateRangeSpan
import com.veldevan.portalapiclient.models.DrivingFeedback
import com.veldevan.portalapiclient.models.DrivingSummary
import com.veldevan.portalapiclient.models.EntityList
import com.veldevan.portalapiclient.models.ResultList
import com.veldevan.portalapiclient.models.Trip
import com.veldevan.portalapiclient.models.gzone.GZoneRound

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

import okhttp3.ResponseBody

import org.joda.time.DateTime
import org.joda.time.DateTimeZone

class DashboardPresenter: DashboardContract.Presenter {
    companion object {
        /**
         * Compared with DrivingFeedback.key in matchFeedbackWithExpression to pick the home page
         * feedback out of the feedback list.
         */
        private const val HOME_PAGE_FEEDBACK_KEY = "FB_HomePage"
    }

    /**
     * One flag per request type; each load sets its own flag and its callback clears it, and
     * isRequestInProgress combines all five.
     */
    private var summaryRequestInProgress = false
    internal var tripRequestInProgress = false
    internal var expressionRequestInProgress = false
    private var avatarRequestInProgress = false
    private var badgesRequestInProgress = false

    /**
     * Null until subscribe and again after unSubscribe; every callback reads it through a safe
     * call, so results that arrive with no view are dropped.
     */
    internal var view: DashboardContract.View? = null

    override fun subscribe(view: DashboardContract.View) {
        this.view = view
    }

    override fun unSubscribe() {
        view = null
    }

    /**
     * True while any of the five requests is outstanding, which lets the loading indicator go on
     * with the first request and off only when the last one ends.
     */
    internal fun isRequestInProgress(): Boolean {
        return summaryRequestInProgress || tripRequestInProgress || expressionRequestInProgress
                || avatarRequestInProgress || badgesRequestInProgress
    }

    override fun loadTrips(sevenDays: Boolean, forceRefresh: Boolean) {
        // Checked before this load sets its own flag, so onLoadingStatusChange(true) is only sent
        // on the change from idle to busy.
        if(!isRequestInProgress()) {
            view?.onLoadingStatusChange(true)
        }
        tripRequestInProgress = true
        val currentDate = DateTime()
        // Counting today, 6 or 29 days back gives a 7 or 30 day window; for example on a Wednesday
        // afternoon with sevenDays the range runs from the previous Thursday at midnight to now.
        val days = if(sevenDays) 6 else 29
        val startDate = currentDate.minusDays(days).withTimeAtStartOfDay()
        // forceRefresh is passed inverted as the third argument, so a forced refresh sends false
        // there.
        PortalApiClient.getInstance().getTripsWithEvents(startDate, currentDate, !forceRefresh, false,
            object: ServiceCallback<ServiceResponse<EntityList<Trip>>> {
                override fun onResult(result: ServiceResponse<EntityList<Trip>>) {
                    view?.apply {
                        if(!this.isClosing()) {
                            if (result.isSuccessful) {
                                // The async block inherits Dispatchers.Main, so groupTrips runs on
                                // the main thread; the view is read again once grouping ends, in
                                // case it was unsubscribed meanwhile.
                                GlobalScope.launch(Dispatchers.Main) {
                                    val tripGroups = async { groupTrips(result.result?.dataList) }.await()
                                    view?.onTripsLoaded(tripGroups)
                                }
                            } else {
                                view?.onNetworkError(result.errorCode)
                            }
                            // Cleared as soon as the coroutine is launched, so the indicator can
                            // go off before onTripsLoaded is called.
                            tripRequestInProgress = false
                            if(!isRequestInProgress()) {
                                view?.onLoadingStatusChange(false)
                            }
                        }
                    }
                }
            }
        )
    }

    override fun loadSummary(sevenDays: Boolean, forceRefresh: Boolean) {
        if(!isRequestInProgress()) {
            view?.onLoadingStatusChange(true)
        }
        summaryRequestInProgress = true
        // The span is passed as a Week or Month enum value rather than as dates as in loadTrips.
        val dateSpan = if(sevenDays) DateRangeSpan.Week else DateRangeSpan.Month
        PortalApiClient.getInstance().getDrivingSummary(dateSpan, 0, true, !forceRefresh,
            object: ServiceCallback<ServiceResponse<DrivingSummary>>{
                override fun onResult(result: ServiceResponse<DrivingSummary>) {
                    view?.apply {
                        if(!this.isClosing()) {
                            if (result.isSuccessful) {
                                view?.onSummaryLoaded(result.result)
                            } else {
                                view?.onNetworkError(result.errorCode)
                            }
                            summaryRequestInProgress = false
                            if(!isRequestInProgress()) {
                                view?.onLoadingStatusChange(false)
                            }
                        }
                    }
                }
            }
        )
    }

    override fun loadDrivingSkills(sevenDays: Boolean, forceRefresh: Boolean) {
        if(!isRequestInProgress()) {
            view?.onLoadingStatusChange(true)
        }
        expressionRequestInProgress = true
        val dateSpan = if(sevenDays) DateRangeSpan.Week else DateRangeSpan.Month
        // Uses UTC here, while loadTrips uses the default time zone; start is midnight UTC, 7 or
        // 30 days before now.
        val end = DateTime.now(DateTimeZone.UTC)
        val start = if(sevenDays) end.minusDays(7).withTimeAtStartOfDay() else end.minusDays(30).withTimeAtStartOfDay()
        // Two chained requests: expressions are fetched only after feedback succeeds, and
        // expressionRequestInProgress covers both stages, so it is cleared in whichever stage ends
        // the chain.
        PortalApiClient.getInstance().getFeedback(dateSpan, !forceRefresh, forceRefresh,
            object: ServiceCallback<ServiceResponse<ResultList<DrivingFeedback>>> {
                override fun onResult(feedbackResponse: ServiceResponse<ResultList<DrivingFeedback>>) {
                    view?.apply {
                        if(!this.isClosing()) {
                            if (feedbackResponse.isSuccessful) {
                                PortalApiClient.getInstance().getExpressions(start, end, !forceRefresh, forceRefresh,
                                    object : ServiceCallback<ServiceResponse<ResultList<AnalyticsExpression>>> {
                                        override fun onResult(expressionResponse: ServiceResponse<ResultList<AnalyticsExpression>>) {
                                            view?.apply {
                                                if(!this.isClosing()) {
                                                    if (expressionResponse.isSuccessful) {
                                                        // Both lists are taken out before the coroutine
                                                        // starts and may be null;
                                                        // matchFeedbackWithExpression accepts nulls.
                                                        val feedbackList = feedbackResponse.result?.itemsList
                                                        val expressions = expressionResponse.result?.itemsList
                                                        GlobalScope.launch(Dispatchers.Main) {
                                                            // The view is read again inside the coroutine, so
                                                            // the matched item is dropped if the view was
                                                            // unsubscribed while matching ran.
                                                            view?.let {
                                                                it.onDrivingSkillsLoaded(
                                                                    async {
                                                                        matchFeedbackWithExpression(feedbackList, expressions)
                                                                    }.await())
                                                            }
                                                        }
                                                    } else {
                                                        view?.onNetworkError(expressionResponse.errorCode)
                                                    }
                                                    expressionRequestInProgress = false
                                                    if (!isRequestInProgress()) {
                                                        view?.onLoadingStatusChange(false)
                                                    }
                                                }
                                            }
                                        }
                                    }
                                )
                            } else {
                                // On feedback failure no expressions request is made, so the flag
                                // has to be cleared here instead.
                                view?.onNetworkError(feedbackResponse.errorCode)
                                expressionRequestInProgress = false
                                if (!isRequestInProgress()) {
                                    view?.onLoadingStatusChange(false)
                                }
                            }
                        }
                    }
                }
            }
        )
    }

    override fun loadAvatar() {
        if(!isRequestInProgress()) {
            view?.onLoadingStatusChange(true)
        }
        avatarRequestInProgress = true
        PortalApiClient.getInstance().getAvatar(object: ServiceCallback<ServiceResponse<ResponseBody>> {
            override fun onResult(result: ServiceResponse<ResponseBody>) {
                view?.apply {
                    if(!this.isClosing()) {
                        if (result.isSuccessful) {
                            // If the body, its stream or the decoded bitmap is null,
                            // onAvatarLoaded is not called and no error is sent either, yet the
                            // flag is still cleared below.
                            result.result?.run {
                                byteStream()?.run {
                                    BitmapFactory.decodeStream(this)?.let {
                                        view?.onAvatarLoaded(it)
                                    }
                                }
                            }
                        } else {
                            view?.onNetworkError(result.errorCode)
                        }
                        avatarRequestInProgress = false
                        if (!isRequestInProgress()) {
                            view?.onLoadingStatusChange(false)
                        }
                    }
                }
            }
        })
    }

    override fun loadBadges() {
        // Without a selected vehicle the method returns before touching the flag or the loading
        // indicator.
        val vehicleId = PortalApiClient.getSelectedVehicleId()
        if(vehicleId.isNullOrEmpty()) {
            return
        }
        if(!isRequestInProgress()) {
            view?.onLoadingStatusChange(true)
        }
        badgesRequestInProgress = true
        PortalApiClient.getInstance().getGZoneRounds(object: ServiceCallback<ServiceResponse<List<GZoneRound>>> {
            override fun onResult(result: ServiceResponse<List<GZoneRound>>) {
                // Cleared before the view check, unlike the other loads, so the flag is reset even
                // when no view is subscribed or it is closing.
                badgesRequestInProgress = false
                view?.apply {
                    if(!this.isClosing()) {
                        // Counts one badge per reward of every completed round that has a game;
                        // for example, completed rounds with 3 and 2 rewards plus an unfinished
                        // round with 4 give 5.
                        var nBadges = 0
                        if(result.isSuccessful) {
                            result.result?.let {
                                for (round in it) {
                                    round.game?.let {
                                        for(reward in it.rewards) {
                                            if(round.isCompleted) {
                                                nBadges++
                                            }
                                        }
                                    }
                                }
                            }
                            view?.onBadgesLoaded(nBadges)
                        } else {
                            view?.onNetworkError(result.errorCode)
                        }
                    }
                    // Runs even when the view is closing, but only while a view is subscribed.
                    if (!isRequestInProgress()) {
                        view?.onLoadingStatusChange(false)
                    }
                }
            }
        })
    }

    /**
     * Builds a global DrivingSkillsItem holding the first home page feedback and the first
     * global score expression found in the given lists. Either of them stays unset when it is
     * not found.
     *
     * @param feedbackList the list of [DrivingFeedback] items.
     * @param expressionsList the list of [AnalyticsExpression] items.
     *
     * @return A [DrivingSkillsItem] object whose feedback and expression can be null, depending
     * of what is returned successful from the API.
     */

    internal fun matchFeedbackWithExpression(feedbackList: List<DrivingFeedback>?, expressionsList: List<AnalyticsExpression>?): DrivingSkillsItem {
        // Starts as a GLOBAL item; feedback and expression are filled in only when a match is
        // found below.
        val feedbackExpression = DrivingSkillsItem(DrivingSkillsItem.TYPE.GLOBAL)
        feedbackList?.run {
            // Only one item should be.. just support first occurrence.
            for(feedback in this) {
                if(feedback.key == HOME_PAGE_FEEDBACK_KEY) {
                    feedbackExpression.feedback = feedback
                    break
                }
            }
        }
        expressionsList?.run {
            // Only one item should be.. just support first occurrence.
            for(expression in this) {
                // The expression name must match this exact string; no other expression is used.
                if(expression.name == "Out_Global_Score_Sans_Usage") {
                    feedbackExpression.expression = expression
                    break
                }
            }
        }
        return feedbackExpression
    }

    @Suppress("DuplicatedCode")
    internal fun groupTrips(tripList: List<Trip>?): ArrayList<TripGroup> {
        // Trips are split into runs of consecutive entries that share a calendar day, keeping the
        // order they arrive in; the list is not sorted, so one day split by another day's trips
        // forms two groups.
        val tripGroupAccum = ArrayList<TripGroup>()
        tripList?.let {
            var tripAccum = ArrayList<Trip>()
            // Starting value ten days ahead so that lastDate is set before the first comparison;
            // with tripAccum still empty no group is added for the first trip.
            var lastDate = DateTime.now().plusDays(10)
            for (trip in it) {
                val curDate = DateTime(trip.startLocalTimestamp)
                // The year is compared too, because the same day of year in two different years,
                // such as January 1 of consecutive years, would otherwise fall into one group.
                if (curDate.dayOfYear() != lastDate.dayOfYear() || curDate.year() != lastDate.year()) {
                    if (tripAccum.size > 0) {
                        tripGroupAccum.add(TripGroup(tripAccum))
                        tripAccum = ArrayList()
                    }
                }
                tripAccum.add(trip)
                lastDate = curDate
            }
            // Adds the last run, which the loop never closes; a null or empty list gives an empty
            // result.
            if (tripAccum.size > 0) {
                tripGroupAccum.add(TripGroup(tripAccum))
            }
        }
        return tripGroupAccum
    }
}
