/*
 * Shows a scrolling list of portal API operation names and, when a row is tapped, sends the
 * matching PortalApiClient request and logs two things under the tag "ttt": how long it took from
 * the tap to the callback, and the error message the response carried. onCreateView builds the
 * list with an inline adapter. Each bind asks getClickListener for a listener keyed by that row's
 * label. getClickListener also selects the first insured vehicle on the shared client and fixes
 * the date window, and the listener's requests then read both. Results only go to the log and are
 * never shown on screen.
 */
package com.veldevan.mamba

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.veldevan.portalapiclient.PortalApiClient
import com.veldevan.portalapiclient.ServiceCallback
import com.veldevan.portalapiclient.ServiceResponse
import com.veldevan.portalapiclient.models.DateRangeSpan
import com.veldevan.portalapiclient.models.ScoreInterval
import com.veldevan.portalapiclient.models.ServiceJob
import org.joda.time.DateTime

class HomeFragment : AbsFragment() {
    /**
     * Each string is both the row label and the key matched by the when in getClickListener, so
     * adding or renaming an entry needs the same change there, or the row does nothing when
     * tapped. List order is display order. The list is never changed after construction, so the
     * adapter never needs change notifications.
     */
    private val mApiList = arrayListOf("getUser",
        "getDashboardStats",
        "getVehicleDetails",
        "getOdometer",
        "getEvents",
        "getDrivingSummary",
        "getDrivingSummary2",
        "getCashback",
        "getScoreList",
        "getScoreList2",
        "getFeedback",
        "getLastKnownPosition",
        "getNotifications",
        "getActiveNotifications",
        "getImportantNotifications",
        "getDtcHistoryData",
        "getServiceJobsByStatus",
        "getUpcomingServicesJobs",
        "getServiceJob",
        "getQuotes",
        "getQuote",
        "getTripsWithEvents",
        "getLightTrips",
        "getPushNotificationDetails",
        "resetPassword",
        "setActionPerformed",
        "bookServiceJob",
        "finishServiceJob",
        "cancelServiceJobBooking",
        "cancelUpcomingServiceJob",
        "updateServiceJobActuals",
        "updateServiceJobRating",
        "updateVehicleDetails",
        "pushNotificationConfig",
        "changePassword")

    /**
     * Inflates the layout without attaching it to the container, because the fragment attaches the
     * returned view itself. If recycler_view is absent from the layout, the ?.apply block is
     * skipped and the bare layout is still returned.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView: View = inflater.inflate(R.layout.fragment_home, container, false)

        rootView.findViewById<RecyclerView>(R.id.recycler_view)?.apply {
            // Lays the rows out in one vertical column, the LinearLayoutManager default, using the
            // fragment's context.
            layoutManager = LinearLayoutManager(this@HomeFragment.context)
            // Anonymous adapter over mApiList: one TextView row per label and a single view type,
            // so viewType is ignored.
            adapter = object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
                override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
                    // Rows are built in code rather than inflated from XML.
                    val textView = TextView(parent.context)

                    with(textView) {
                        // The textSize property sets the size in sp, so 30 scales with the user's
                        // font setting.
                        textSize = 30f
                        // Resolves the framework white colour through ContextCompat so the lookup
                        // behaves the same across API levels.
                        setTextColor(ContextCompat.getColor(parent.context, android.R.color.white))
                    }
                    // The same TextView is passed as both the textView field and the itemView,
                    // which is what makes the cast in onBindViewHolder hold for every row.
                    return TextViewHolder(textView, textView)
                }

                // Holders are recycled, so both the text and the listener are replaced on every
                // bind. Keeping an old listener would fire the request of whichever label the view
                // showed before.
                override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
                    (holder.itemView as TextView).text = mApiList[position]
                    holder.itemView.setOnClickListener(getClickListener(mApiList[position]))
                }

                // Fixed at the size of mApiList, which holds 35 labels.
                override fun getItemCount() = mApiList.size
            }
        }

        return rootView
    }

    /**
     * Builds the tap action for one label. The vehicle and the date window are captured when the
     * listener is created during binding, not when it is clicked. A row bound before midnight
     * therefore keeps the previous day's window until it is bound again.
     */
    private fun getClickListener(value: String): View.OnClickListener {
        // With a null or empty insuredVehiclesList no vehicle is selected. This runs on every bind, so
        // each row that scrolls into view selects the first vehicle again.
        val vehicle = PortalApiClient.getInstance().insuredVehiclesList?.firstOrNull()
        if (vehicle != null) {
            PortalApiClient.getInstance()
                .selectInsuredVehicle(vehicle.policyVehicleUnitId.toString(), vehicle.fullFriendlyName, vehicle.unitType)
        }

        // Today at 00:00 in the default time zone; withTime drops the current time of day.
        val date = DateTime.now().withTime(0, 0, 0, 0)
        // First day of the current month, moved back three months, at midnight. Moving to day 1
        // before subtracting avoids end-of-month clamping, because every month has a day 1.
        // Example: on the 20th of month M, startDate is the 1st of month M-3, which makes a window
        // of three months and nineteen days.
        val startDate = date.withDayOfMonth(1).minusMonths(3).withTime(0, 0, 0, 0)
        // The window ends at today's midnight, not at the current moment.
        val endDate = date

        // Each label maps to at most one branch. Most branches send one request,
        // updateVehicleDetails chains two, and a few send none.
        return object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Taken at click time; each callback subtracts it to log the milliseconds from tap
                // to result.
                val starTime = System.currentTimeMillis()

                // There is no else branch, so an unmatched label does nothing. Every entry now in
                // mApiList has a case here.
                when (value) {
                    "getUser" -> {
                        PortalApiClient.getInstance().getUser { response ->
                            Log.i("ttt", "request time - " + (System.currentTimeMillis() - starTime))
                            Log.i("ttt", "error - " + response.errorMessage)
                        }
                    }

                    "getVehicleDetails" -> {
                        PortalApiClient.getInstance().getVehicleDetails { response ->
                            Log.i("ttt", "request time - " + (System.currentTimeMillis() - starTime))
                            Log.i("ttt", "error - " + response.errorMessage)
                        }
                    }

                    "getOdometer" -> {
                        PortalApiClient.getInstance().getOdometer { response ->
                            Log.i("ttt", "request time - " + (System.currentTimeMillis() - starTime))
                            Log.i("ttt", "error - " + response.errorMessage)
                        }
                    }

                    "getEvents" -> {
                        PortalApiClient.getInstance().getEvents(90, 1) { response ->
                            Log.i("ttt", "request time - " + (System.currentTimeMillis() - starTime))
                            Log.i("ttt", "error - " + response.errorMessage)
                        }
                    }

                    "getDashboardStats" -> {
                        // Uses the vehicle captured at bind time. With no insured vehicle the tap
                        // sends nothing and logs nothing.
                        if (vehicle != null) PortalApiClient.getInstance().getDashboardStats(vehicle.policyVehicleUnitId.toString()) { response ->
                            Log.i("ttt", "request time - " + (System.currentTimeMillis() - starTime))
                            Log.i("ttt", "error - " + response.errorMessage)
                        }
                    }

                    "resetPassword" -> {
                        PortalApiClient.getInstance().resetPassword("testuser") { response ->
                            Log.i("ttt", "request time - " + (System.currentTimeMillis() - starTime))
                            Log.i("ttt", "error - " + response.errorMessage)
                        }
                    }

                    "pushNotificationConfig" -> {
                        PortalApiClient.getInstance().pushNotificationConfig("fake_token") { response ->
                            Log.i("ttt", "request time - " + (System.currentTimeMillis() - starTime))
                            Log.i("ttt", "error - " + response.errorMessage)
                        }
                    }

                    "changePassword" -> {
                        PortalApiClient.getInstance().changePassword("<old_password>", "<new_password>", "<new_password>") { response ->
                            Log.i("ttt", "request time - " + (System.currentTimeMillis() - starTime))
                            Log.i("ttt", "error - " + response.errorMessage)
                        }
                    }

                    "getNotifications" -> {
                        PortalApiClient.getInstance().getNotifications { response ->
                            Log.i("ttt", "request time - " + (System.currentTimeMillis() - starTime))
                            Log.i("ttt", "error - " + response.errorMessage)
                        }
                    }

                    "getLastKnownPosition" -> {
                        // Takes no vehicle argument, unlike getDashboardStats.
                        PortalApiClient.getInstance().getSelectedVehicleLastKnownPosition { response ->
                            Log.i("ttt", "request time - " + (System.currentTimeMillis() - starTime))
                            Log.i("ttt", "error - " + response.errorMessage)
                        }
                    }

                    "getImportantNotifications" -> {
                        PortalApiClient.getInstance().getImportantNotifications { response ->
                            Log.i("ttt", "request time - " + (System.currentTimeMillis() - starTime))
                            Log.i("ttt", "error - " + response.errorMessage)
                        }
                    }

                    "getActiveNotifications" -> {
                        PortalApiClient.getInstance().getActiveNotifications { response ->
                            Log.i("ttt", "request time - " + (System.currentTimeMillis() - starTime))
                            Log.i("ttt", "error - " + response.errorMessage)
                        }
                    }

                    "getPushNotificationDetails" -> {
                        PortalApiClient.getInstance().getPushNotificationDetails(1) { response ->
                            Log.i("ttt", "request time - " + (System.currentTimeMillis() - starTime))
                            Log.i("ttt", "error - " + response.errorMessage)
                        }
                    }

                    "setActionPerformed" -> {
                        PortalApiClient.getInstance().setActionPerformed(254471) { response ->
                            Log.i("ttt", "request time - " + (System.currentTimeMillis() - starTime))
                            Log.i("ttt", "error - " + response.errorMessage)
                        }
                    }

                    "getFeedback" -> {
                        // Asks for half a year through the DateRangeSpan form and ignores the
                        // computed startDate and endDate.
                        PortalApiClient.getInstance().getFeedback(DateRangeSpan.HalfYear, true, false) { response ->
                            Log.i("ttt", "request time - " + (System.currentTimeMillis() - starTime))
                            Log.i("ttt", "error - " + response.errorMessage)
                        }
                    }

                    // Listed entry without a request behind it
                    "getCashback" -> {
                    }

                    // Listed entry without a request behind it
                    "getDtcHistoryData" -> {
                    }

                    "getDrivingSummary2" -> {
                        // Calls the getDrivingSummary overload that takes explicit dates instead
                        // of a DateRangeSpan, using the window built in getClickListener.
                        PortalApiClient.getInstance().getDrivingSummary(startDate, endDate, 1, true, false) { response ->
                            Log.i("ttt", "request time - " + (System.currentTimeMillis() - starTime))
                            Log.i("ttt", "error - " + response.errorMessage)
                        }
                    }

                    "getDrivingSummary" -> {
                        PortalApiClient.getInstance().getDrivingSummary(DateRangeSpan.Quarter, 1, true, false) { response ->
                            Log.i("ttt", "request time - " + (System.currentTimeMillis() - starTime))
                            Log.i("ttt", "error - " + response.errorMessage)
                        }
                    }

                    "getScoreList2" -> {
                        // Label and overload run the other way round from the driving summary
                        // pair. Here getScoreList2 is the DateRangeSpan form and getScoreList the
                        // explicit-date form.
                        PortalApiClient.getInstance().getScoreList(DateRangeSpan.Quarter, ScoreInterval.Monthly, 1, false, true, false) { response ->
                            Log.i("ttt", "request time - " + (System.currentTimeMillis() - starTime))
                            Log.i("ttt", "error - " + response.errorMessage)
                            // Only the two score list branches log whether the result came from
                            // the cache.
                            Log.i("ttt", "is from cache - " + response.isResponseFromCache)
                        }
                    }

                    "getScoreList" -> {
                        PortalApiClient.getInstance().getScoreList(ScoreInterval.Monthly, startDate, endDate, false, true, false) { response ->
                            Log.i("ttt", "request time - " + (System.currentTimeMillis() - starTime))
                            Log.i("ttt", "error - " + response.errorMessage)
                            Log.i("ttt", "is from cache - " + response.isResponseFromCache)
                        }
                    }

                    "getLightTrips" -> {
                        // One-day window: from startDate to the same time on the following day, so
                        // it covers only the first day of the range.
                        PortalApiClient.getInstance().getLightTrips(startDate, startDate.plusDays(1), true, false) { response ->
                            Log.i("ttt", "request time - " + (System.currentTimeMillis() - starTime))
                            Log.i("ttt", "error - " + response.errorMessage)
                        }
                    }

                    "getTripsWithEvents" -> {
                        // Uses the full window from startDate to endDate.
                        PortalApiClient.getInstance().getTripsWithEvents(startDate, endDate, true, false) { response ->
                            Log.i("ttt", "request time - " + (System.currentTimeMillis() - starTime))
                            Log.i("ttt", "error - " + response.errorMessage)
                        }
                    }

                    "getServiceJob" -> {
                        PortalApiClient.getInstance().getServiceJob(212) { response ->
                            Log.i("ttt", "request time - " + (System.currentTimeMillis() - starTime))
                            Log.i("ttt", "error - " + response.errorMessage)
                        }
                    }

                    "getServiceJobsByStatus" -> {
                        // Filters by the New status only.
                        PortalApiClient.getInstance().getServiceJobsByStatus(ServiceJob.Status.New) { response ->
                            Log.i("ttt", "request time - " + (System.currentTimeMillis() - starTime))
                            Log.i("ttt", "error - " + response.errorMessage)
                        }
                    }

                    "getUpcomingServicesJobs" -> {
                        PortalApiClient.getInstance().getUpcomingServiceJobsForUser { response ->
                            Log.i("ttt", "request time - " + (System.currentTimeMillis() - starTime))
                            Log.i("ttt", "error - " + response.errorMessage)
                        }
                    }

                    "bookServiceJob" -> {
                        // The booking time is sent as a preformatted ISO-8601 UTC string, not as a
                        // DateTime.
                        PortalApiClient.getInstance().bookServiceJob(214, 3, "2017-06-15T00:00:00Z", "Notes...") { response ->
                            Log.i("ttt", "request time - " + (System.currentTimeMillis() - starTime))
                            Log.i("ttt", "error - " + response.errorMessage)
                        }
                    }

                    "finishServiceJob" -> {
                        PortalApiClient.getInstance().finishServiceJob(213) { response ->
                            Log.i("ttt", "request time - " + (System.currentTimeMillis() - starTime))
                            Log.i("ttt", "error - " + response.errorMessage)
                        }
                    }

                    "cancelServiceJobBooking" -> {
                        PortalApiClient.getInstance().cancelServiceJobBooking(214) { response ->
                            Log.i("ttt", "request time - " + (System.currentTimeMillis() - starTime))
                            Log.i("ttt", "error - " + response.errorMessage)
                        }
                    }

                    "cancelUpcomingServiceJob" -> {
                        PortalApiClient.getInstance().cancelUpcomingServiceJob(214) { response ->
                            Log.i("ttt", "request time - " + (System.currentTimeMillis() - starTime))
                            Log.i("ttt", "error - " + response.errorMessage)
                        }
                    }

                    "getQuotes" -> {
                        PortalApiClient.getInstance().getQuotes(195, 52.0, 24.0) { response ->
                            Log.i("ttt", "request time - " + (System.currentTimeMillis() - starTime))
                            Log.i("ttt", "error - " + response.errorMessage)
                        }
                    }

                    "getQuote" -> {
                        PortalApiClient.getInstance().getQuote(195, 18) { response ->
                            Log.i("ttt", "request time - " + (System.currentTimeMillis() - starTime))
                            Log.i("ttt", "error - " + response.errorMessage)
                        }
                    }

                    "updateServiceJobActuals" -> {
                        // Takes its timestamp as a string, in the same form as bookServiceJob,
                        // followed by an Int and a Float.
                        PortalApiClient.getInstance().updateServiceJobActuals(212, "2017-06-15T00:00:01Z", 150001, 201f) { response ->
                            Log.i("ttt", "request time - " + (System.currentTimeMillis() - starTime))
                            Log.i("ttt", "error - " + response.errorMessage)
                        }
                    }

                    "updateVehicleDetails" -> {
                        // Read-modify-write: the update is only sent after a successful fetch,
                        // using the fetched object with its name changed. If the fetch fails,
                        // its error is logged.
                        PortalApiClient.getInstance().getVehicleDetails { response ->
                            if (response.isSuccessful) {
                                // The fetched object itself is edited and sent back, so every
                                // other field goes out exactly as it was fetched.
                                val vehicleDetails = response.result!!
                                vehicleDetails.friendlyName = "RHW1009"
                                // Written as an object expression, in which response names the
                                // update's response and shadows the fetch response. The logged
                                // time covers both requests, because starTime was taken before the
                                // fetch began.
                                PortalApiClient.getInstance().updateVehicleDetails(vehicleDetails, object : ServiceCallback<ServiceResponse<Void>> {
                                    override fun onResult(response: ServiceResponse<Void>) {
                                        Log.i("ttt", "request time - " + (System.currentTimeMillis() - starTime))
                                        Log.i("ttt", "error - " + response.errorMessage)
                                    }
                                })
                            } else {
                                // This failure path logs no timing, unlike every other callback in
                                // the listener.
                                Log.i("ttt", "error - " + response.errorMessage)
                            }
                        }
                    }

                    "updateServiceJobRating" -> {
                        // The rating is passed as a Float.
                        PortalApiClient.getInstance().updateServiceJobRating(212, 1.1f) { response ->
                            Log.i("ttt", "request time - " + (System.currentTimeMillis() - starTime))
                            Log.i("ttt", "error - " + response.errorMessage)
                        }
                    }
                }
            }
        }
    }
}
