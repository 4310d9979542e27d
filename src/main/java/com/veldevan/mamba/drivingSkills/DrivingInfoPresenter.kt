/*
 * Loads driving data for a subscribed view: a summary, skill scores, trips and events. Each load
 * method raises the view's loading indicator, sets its own in-progress flag and calls the shared
 * PortalApiClient. Each callback then passes the result or the error code to the view. The four
 * flags together drive the indicator, so it turns on when the first overlapping request starts and
 * off when the last one finishes. Skill loading chains a feedback call and then an expression
 * call, and merges both results into seven DrivingSkillsItem entries.
 */
package com.veldevan.mamba.drivingSkills

import com.veldevan.portalapiclient.PortalApiClient
import com.veldevan.portalapiclient.ServiceCallback
import com.veldevan.portalapiclient.ServiceResponse
import com.veldevan.portalapiclient.models.AnalyticsExpression
import com.veldevan.portalapiclient.models.DateRangeSpan
import com.veldevan.portalapiclient.models.DrivingFeedback
import com.veldevan.portalapiclient.models.DrivingSummary
import com.veldevan.portalapiclient.models.EntityList
import com.veldevan.portalapiclient.models.Event
import com.veldevan.portalapiclient.models.ResultList
import com.veldevan.portalapiclient.models.Trip

import org.joda.time.DateTime
import org.joda.time.DateTimeZone

class DrivingInfoPresenter : DrivingInfoContract.Presenter {

    /**
     * Feedback keys are compared ignoring case and expression keys are compared exactly. Usage has
     * only a feedback key, while night and highway have only expression keys.
     */
    companion object {
        private const val GLOBAL_FEEDBACK_KEY = "FB_Global"
        private const val ACCELERATION_FEEDBACK_KEY = "FB_Accel"
        private const val BREAKING_FEEDBACK_KEY = "FB_Brake"
        private const val CORNERING_FEEDBACK_KEY = "FB_Corner"
        private const val USAGE_FEEDBACK_KEY = "FB_Usage"
        private const val ACCELERATION_EXPRESSION_KEY = "Out_Acceleration_Score"
        private const val BREAKING_EXPRESSION_KEY = "Out_Braking_Score"
        private const val CORNERING_EXPRESSION_KEY = "Out_Cornering_Score"
        private const val NIGHT_EXPRESSION_KEY = "Out_Night_Score"
        private const val HIGHWAY_EXPRESSION_KEY = "Out_Highway_Score"
    }

    /**
     * Callbacks read this when they arrive, not when the request starts, so results go to
     * whichever view is subscribed at that moment; unSubscribe sets it to null.
     */
    internal var view: DrivingInfoContract.View? = null
    /**
     * For loadDrivingSkills this stays set across the whole feedback-then-expressions chain, not
     * just the first call.
     */
    internal var expressionRequestInProgress = false
    private var summaryRequestInProgress = false
    private var tripRequestInProgress = false
    private var eventsRequestInProgress = false

    override fun subscribe(view: DrivingInfoContract.View) {
        this.view = view
    }

    override fun unSubscribe() {
        this.view = null
    }

    /**
     * Each load calls this before setting its own flag, so overlapping loads raise the indicator
     * only once. Each callback calls it after clearing its own flag, so the indicator drops only
     * when no load is left.
     */
    internal fun isRequestInProgress(): Boolean =
            expressionRequestInProgress || summaryRequestInProgress || tripRequestInProgress || eventsRequestInProgress


    /**
     * Uses Week when sevenDays is set and Month otherwise, with offset 0. The client gets the
     * inverse of forceRefresh and forceRefresh itself as its two boolean options.
     */
    override fun loadSummary(sevenDays: Boolean, forceRefresh: Boolean) {
        if (!isRequestInProgress())
            view?.onLoadingStatusChange(true)

        summaryRequestInProgress = true

        val range = if (sevenDays) DateRangeSpan.Week else DateRangeSpan.Month
        PortalApiClient.getInstance().getDrivingSummary(range, 0, !forceRefresh, forceRefresh,
                object : ServiceCallback<ServiceResponse<DrivingSummary>> {
                    override fun onResult(response: ServiceResponse<DrivingSummary>) {
                        // If the view is gone or closing, the callback returns before touching the
                        // view.
                        if (view == null || view!!.isClosing()) return

                        if (response.isSuccessful) {
                            view?.onSummaryLoaded(response.result)
                        } else {
                            view?.onNetworkError(response.errorCode)
                        }

                        // This is cleared before the check below so that this request no longer
                        // counts; if another load is still pending, the indicator stays on.
                        summaryRequestInProgress = false

                        if (!isRequestInProgress())
                            view?.onLoadingStatusChange(false)
                    }
                })
    }

    override fun loadDrivingSkills(sevenDays: Boolean, forceRefresh: Boolean) {
        if (!isRequestInProgress())
            view?.onLoadingStatusChange(true)

        expressionRequestInProgress = true

        val range = if (sevenDays) DateRangeSpan.Week else DateRangeSpan.Month
        // The window ends now in UTC and starts at UTC midnight 7 or 30 days back. For example, at
        // 14:00 on the 10th, the seven-day start is 00:00 on the 3rd.
        val dateEnd = DateTime.now(DateTimeZone.UTC)
        val dateStart = if (sevenDays) {
            dateEnd.minusDays(7).withTimeAtStartOfDay()
        } else {
            dateEnd.minusDays(30).withTimeAtStartOfDay()
        }

        // Expressions are requested only after feedback succeeds, using the dateStart and dateEnd
        // captured when this method ran. The expression call passes true and the inverse of
        // forceRefresh.
        PortalApiClient.getInstance().getFeedback(range, !forceRefresh, forceRefresh,
                object : ServiceCallback<ServiceResponse<ResultList<DrivingFeedback>>> {
                    override fun onResult(response: ServiceResponse<ResultList<DrivingFeedback>>) {
                        if (view == null || view!!.isClosing()) return

                        if (response.isSuccessful) {
                            PortalApiClient.getInstance().getExpressions(
                                    dateStart, dateEnd, true, !forceRefresh,
                                    object : ServiceCallback<ServiceResponse<ResultList<AnalyticsExpression>>> {
                                        override fun onResult(responseExpressions: ServiceResponse<ResultList<AnalyticsExpression>>) {
                                            if (view == null || view!!.isClosing()) return

                                            if (responseExpressions.isSuccessful) {
                                                // Either list can be null when its result is null;
                                                // matchFeedbackWithExpression then simply leaves
                                                // that side unmatched.
                                                val feedbackList = response.result?.itemsList
                                                val expressionList = responseExpressions.result?.itemsList

                                                view?.onDrivingSkillsLoaded(matchFeedbackWithExpression(feedbackList, expressionList))
                                            } else {
                                                view?.onNetworkError(responseExpressions.errorCode)
                                            }

                                            // The chain ends here on the inner path, so the flag
                                            // is cleared only after both calls have answered.
                                            expressionRequestInProgress = false

                                            if (!isRequestInProgress())
                                                view?.onLoadingStatusChange(false)
                                        }
                                    }
                            )
                        } else {
                            // When feedback fails, expressions are never requested, so this branch
                            // must clear the flag itself, or the indicator would stay on.
                            view?.onNetworkError(response.errorCode)

                            expressionRequestInProgress = false

                            if (!isRequestInProgress())
                                view?.onLoadingStatusChange(false)
                        }
                    }
                }
        )
    }

    /**
     * Builds one item per TYPE and fills each with the feedback and expression whose keys match.
     * Either list may be null.
     */
    internal fun matchFeedbackWithExpression(feedbackList: List<DrivingFeedback>?,
                                             expressionList: List<AnalyticsExpression>?):
            List<DrivingSkillsItem> {

        val globalItem = DrivingSkillsItem(DrivingSkillsItem.TYPE.GLOBAL)
        val accelerationItem = DrivingSkillsItem(DrivingSkillsItem.TYPE.ACCELERATION)
        val breakingItem = DrivingSkillsItem(DrivingSkillsItem.TYPE.BREAKING)
        val corneringItem = DrivingSkillsItem(DrivingSkillsItem.TYPE.CORNERING)
        val usageItem = DrivingSkillsItem(DrivingSkillsItem.TYPE.USAGE)
        val nightItem = DrivingSkillsItem(DrivingSkillsItem.TYPE.NIGHT)
        val highwayItem = DrivingSkillsItem(DrivingSkillsItem.TYPE.HIGHWAY)

        // A later feedback with the same key replaces an earlier one, and keys not listed are
        // ignored.
        feedbackList?.let {
            for (feedback in it) {
                when {
                    feedback.key.equals(ACCELERATION_FEEDBACK_KEY, true) -> accelerationItem.feedback = feedback
                    feedback.key.equals(BREAKING_FEEDBACK_KEY, true) -> breakingItem.feedback = feedback
                    feedback.key.equals(CORNERING_FEEDBACK_KEY, true) -> corneringItem.feedback = feedback
                    feedback.key.equals(USAGE_FEEDBACK_KEY, true) -> usageItem.feedback = feedback
                    feedback.key.equals(GLOBAL_FEEDBACK_KEY, true) -> globalItem.feedback = feedback
                }
            }
        }

        expressionList?.let {
            for (expression in it) {
                // Expressions with a null name are skipped through continue. Names must match
                // exactly, and a later duplicate overwrites an earlier one.
                when (expression.name ?: continue) {
                    ACCELERATION_EXPRESSION_KEY -> accelerationItem.expression = expression
                    BREAKING_EXPRESSION_KEY -> breakingItem.expression = expression
                    CORNERING_EXPRESSION_KEY -> corneringItem.expression = expression
                    NIGHT_EXPRESSION_KEY -> nightItem.expression = expression
                    HIGHWAY_EXPRESSION_KEY -> highwayItem.expression = expression

                    // We use "Global sans usage" instead of Global expression
                    "Out_Global_Score_Sans_Usage" -> globalItem.expression = expression
                }
            }
        }

        // The result always holds these seven items in this fixed order. Unmatched items keep null
        // fields, so two null lists yield seven empty items.
        return listOf(globalItem, accelerationItem, breakingItem, corneringItem, usageItem, nightItem, highwayItem)
    }

    /**
     * The window uses the default time zone, not UTC, and starts at midnight 6 or 29 days back so
     * that today counts as one of the days. For example, on the 10th the seven-day start is 00:00
     * on the 4th. The second client flag is fixed to false.
     */
    override fun loadTrips(sevenDays: Boolean, forceRefresh: Boolean) {
        if (!isRequestInProgress())
            view?.onLoadingStatusChange(true)

        tripRequestInProgress = true

        val dateEnd = DateTime()
        val dateStart = when (sevenDays) {
            true -> dateEnd.minusDays(6).withTimeAtStartOfDay()
            false -> dateEnd.minusDays(29).withTimeAtStartOfDay()
        }

        PortalApiClient.getInstance().getTripsWithEvents(dateStart, dateEnd, !forceRefresh, false,
                object : ServiceCallback<ServiceResponse<EntityList<Trip>>> {
                    override fun onResult(response: ServiceResponse<EntityList<Trip>>) {
                        if (view == null || view!!.isClosing()) return

                        if (response.isSuccessful) {
                            // A null result passes null to the view rather than an empty list.
                            view?.onTripsLoaded(response.result?.dataList)
                        } else {
                            view?.onNetworkError(response.errorCode)
                        }

                        tripRequestInProgress = false

                        if (!isRequestInProgress())
                            view?.onLoadingStatusChange(false)
                    }
                })
    }

    /**
     * daysRange and endDaysInPast go to the server query, while types is applied only as a local
     * filter on the returned events.
     */
    override fun loadEvents(types: Array<Int>, daysRange: Int, endDaysInPast: Int) {
        if (!isRequestInProgress())
            view?.onLoadingStatusChange(true)

        eventsRequestInProgress = true

        PortalApiClient.getInstance().getEvents(daysRange, endDaysInPast, object : ServiceCallback<ServiceResponse<EntityList<Event>>> {
            // The view receives types back along with the matching events, so it can tell which
            // request answered.
            override fun onResult(response: ServiceResponse<EntityList<Event>>) {
                if (response.isSuccessful) {
                    view?.onEventsLoaded(types,
                            (response.result as? EntityList)?.dataList?.filter { it.eventTypeId in types }
                                    ?: listOf())
                } else {
                    view?.onNetworkError(response.errorCode)
                }

                eventsRequestInProgress = false

                if (!isRequestInProgress())
                    view?.onLoadingStatusChange(false)
            }
        })
    }
}
