/*
 * Tracks the live distance, duration and trip counts of a driving session and reconciles unsent
 * trips with the portal. getInstance builds one instance, which seeds its LiveData counters from
 * SCPSmartDriveManager and registers itself as a transfer listener. startHelper then subscribes to
 * local broadcasts; the trip start and end actions start and stop a once-per-second Handler timer
 * that updates tripDuration. checkProcessingTrips groups each vehicle's unsent trips by start day
 * in the background and asks the portal for the trips it already has, then deletes the local trips
 * that overlap them and marks stale ones as failed.
 */
package com.veldevan.mhub.utils

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Handler
import androidx.lifecycle.MutableLiveData
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.j256.ormlite.android.apptools.OpenHelperManager
import com.veldevan.common.utils.SingleLiveEvent
import com.veldevan.mhub.app.SCPSmartDriveManager
import com.veldevan.ibeacons.api.ServiceError
import com.veldevan.mhub.connection.TransmissionManager
import com.veldevan.mhub.connection.TransmissionManagerListener
import com.veldevan.mhub.dal.SDDatabaseHelper
import com.veldevan.mhub.enums.EventStatus
import com.veldevan.mhub.interaction.CCHelper
import com.veldevan.portalapiclient.models.EntityList
import com.veldevan.portalapiclient.models.Trip as PortalTrip
import com.veldevan.ibeacons.api.ServiceCallback
import com.veldevan.ibeacons.api.ServiceResponse
import com.veldevan.mhub.models.Trip
import com.veldevan.mhub.mprofiler.Batch
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.joda.time.DateTime
import org.joda.time.Period
import timber.log.Timber
import java.util.concurrent.atomic.AtomicInteger

class TripManagementHelper private constructor(internal val appContext: Context) : TransmissionManagerListener{
    internal val ccHelper: CCHelper
    /**
     * Created with the no-argument constructor, so it uses the looper of the thread that first
     * calls getInstance, and tripTimerTask runs on that thread.
     */
    private val handler: Handler

    var tripDistance: MutableLiveData<Float>
    var tripDuration: MutableLiveData<Period>
    var tripCount: MutableLiveData<Int>
    var unsentTripCount: MutableLiveData<Int>
    val tripSendingFinished = SingleLiveEvent<Void>()

    /**
     * LiveData values can only be assigned on the main thread, so the first call to getInstance
     * must be made there.
     */
    init {
        val smartDriveManager = SCPSmartDriveManager.getInstance(appContext)
        ccHelper = smartDriveManager.ccHelper
        handler = Handler()
        tripDistance = MutableLiveData()
        tripDuration = MutableLiveData()
        tripCount = MutableLiveData()
        unsentTripCount = MutableLiveData()

        tripDistance.value = 0f
        tripDuration.value = Period(0, 0, 0, 0)

        // Both counts start from the current sizes of the trip lists, so observers have a value
        // before refreshTripCount first runs.
        tripCount.value = SCPSmartDriveManager.getInstance(appContext).allTrips.size
        unsentTripCount.value = SCPSmartDriveManager.getInstance(appContext).allUnsentTrips.size

        // From here on, transmission callbacks arrive at onTripTransmissionStarted and
        // onTripTransmissionFinished.
        SCPSmartDriveManager.getInstance(appContext).addTransferListener(this)

    }

    /**
     * this broadcast provides new distance update when driver is in any mode.
     */
    private val distanceUpdateBroadcast = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // A broadcast without the extra reads as 0 meters.
            val meters = intent.getFloatExtra("com.veldevan.android.DISTANCE_INTENT_KEY", 0f)
            tripDistance.value = meters
        }
    }

    /**
     * this broadcast receiver is getting event status when a driver is in any mode
     */
    private val eventReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if(context == null){
                return
            }
            val action = intent?.action
            // A branch runs only when the hash matches and the action string then compares equal;
            // any other action falls through and is ignored.
            when (action?.hashCode()) {
                118443587 -> if (action == "com.Scope.android.ACTION_TRIP_ENDED") {
                    tripDistance.value = 0f
                    // The timer is cancelled before the reset, otherwise its next tick would write
                    // the elapsed time back over it.
                    handler.removeCallbacks(tripTimerTask)
                    // Both instants are taken now, so the duration is reset to an almost zero
                    // period.
                    tripDuration.value = Period(DateTime(), DateTime())
                    refreshTripCount()
                }
                1864696266 -> if (action == "com.Scope.android.ACTION_TRIP_STARTED") {
                    // Removing the pending task first keeps a single self-reposting chain, even
                    // when a start broadcast arrives twice.
                    handler.removeCallbacks(tripTimerTask)
                    handler.postDelayed(tripTimerTask, 1000)
                }
                else -> {
                }
            }
        }
    }

    /**
     * this runnable give trip duration information when a driver is in any mode
     */
    private val tripTimerTask = object : Runnable {
        override fun run() {
            // When no start time is known, tripDuration keeps its old value, but the task still
            // reposts itself.
            val startTime = SCPSmartDriveManager.getInstance(appContext).tripStartTime
            if (startTime != null) {
                val endTime = DateTime()

                // Example: a start at 10:00:00 and a tick at 10:12:30 give a period of 12 minutes
                // 30 seconds.
                val period = Period(startTime, endTime)

                tripDuration.value = period
            }
            // The task repeats every second until eventReceiver removes it on a trip end.
            handler.postDelayed(this, 1000)
        }
    }

    /**
     * before to use this help user need to start it.
     */
    fun startHelper() {
        LocalBroadcastManager.getInstance(appContext).registerReceiver(distanceUpdateBroadcast, IntentFilter("com.veldevan.android.ACTION_UPDATE_DISTANCE"))

        val intentFilter = IntentFilter()
        intentFilter.addAction("com.Scope.android.ACTION_TRIP_STARTED")
        intentFilter.addAction("com.Scope.android.ACTION_TRIP_ENDED")
        LocalBroadcastManager.getInstance(appContext).registerReceiver(eventReceiver, intentFilter)

        // A trip that is already running when the helper starts has its timer resumed here, since
        // its start broadcast arrives before this registration.
        val hasActiveTrip = SCPSmartDriveManager.getInstance(appContext).activeTripInProgress()

        if (hasActiveTrip) {
            handler.postDelayed(tripTimerTask, 1000)
        }
    }

    /**
     * if user no needs to use it anymore, he can destroy it.
     */
    fun stopHelper() {
        // Undoes both registrations made in startHelper, so the two calls are meant to be paired.
        LocalBroadcastManager.getInstance(appContext).unregisterReceiver(distanceUpdateBroadcast)
        LocalBroadcastManager.getInstance(appContext).unregisterReceiver(eventReceiver)
    }

    /**
     * this method groups the unsent trips of each vehicle by day and checks them
     * against the trips the portal already has
     */
    fun checkProcessingTrips(){
        // The launched job is in GlobalScope, not a child of runBlocking, so this method returns
        // without waiting and the work continues on Dispatchers.Default.
        runBlocking {
            GlobalScope.launch (Dispatchers.Default){
                val dbHelper = OpenHelperManager.getHelper(appContext, SDDatabaseHelper::class.java)
                // Counts the portal requests still in flight across all vehicles and days. It is
                // incremented on the background thread and decremented in the callbacks on Main.
                val requestCounter = AtomicInteger(0)

                val serialList = dbHelper.getVehicleList()
                for (serial in serialList){
                    val eventList = SCPSmartDriveManager.getInstance(appContext).getAllUnsentTripsWithSerialNumber(serial)

                    // 0 means no day has been seen yet, because Joda's dayOfYear runs from 1 to
                    // 366.
                    var date = 0
                    var tempList = ArrayList<Trip>()

                    //iterating through all events of the unsent event table
                    for (trip in eventList) {
                        // Trips for which checkTripStatus returns true are saved before they are
                        // grouped.
                        if (trip.checkTripStatus()) {
                            dbHelper.updateTrip(trip)
                        }

                        if (date == 0) {
                            date = trip.startTime.dayOfYear
                        }

                        //aggregating the event data along each day
                        val index = eventList.indexOf(trip)
                        // A group closes on a day change or at the last trip. Example: delivered
                        // trips on days 10, 10 and 11. The first two collect in tempList. The
                        // third, both new and last, flushes [t1, t2] in the first pass and [t3] in
                        // the second.
                        if (trip.startTime.dayOfYear != date || index == eventList.size-1) {
                            // A last trip on a new day closes the previous group first and is then
                            // flushed on its own in a second pass.
                            var flushAgain = index == eventList.size-1 && trip.startTime.dayOfYear != date
                            do {
                            // The last trip joins the open group only when it shares its day and
                            // has a sendable status, so the final flush includes it.
                            if (index == eventList.size-1 && trip.startTime.dayOfYear == date && (trip.status == EventStatus.DELIVERED || trip.status == EventStatus.FAILED_TO_SEND)){
                                tempList.add(trip)
                            }

                            if (!tempList.isEmpty()) {
                                requestCounter.incrementAndGet()

                                // The callback gets its own copy, which it shrinks as trips are
                                // deleted, while tempList moves on to the next day.
                                val localTrips = ArrayList(tempList)

                                GlobalScope.launch(Dispatchers.Main) {
                                    // The portal is queried with the start time of the group's
                                    // first trip.
                                    ccHelper.getSentTrips(serial, localTrips[0].startTime, object : ServiceCallback<ServiceResponse<EntityList<PortalTrip>>> {
                                        override fun onResult(response: ServiceResponse<EntityList<PortalTrip>>) {

                                            if (response.isSuccessful){
                                                val result = response.result as EntityList<PortalTrip>
                                                // A null data list is treated as empty, so each
                                                // local trip then goes through checkLastUpdateState.
                                                val filteredList = if (result.dataList == null) {
                                                    ArrayList()
                                                } else {
                                                    ArrayList(result.dataList)
                                                }

                                                if (!filteredList.isEmpty()) {
                                                    for (pTrip in filteredList) {

                                                        for (trip in localTrips) {

                                                            // An overlapping portal trip means the portal
                                                            // already holds this trip, so the local row is
                                                            // deleted.
                                                            if (trip.overlapsWithTimeRange(pTrip.startLocalTimestamp, pTrip.endLocalTimestamp)) {
                                                                dbHelper.deleteTrip(trip)
                                                                localTrips.remove(trip)
                                                                Timber.i("Trip should be deleted")
                                                                // Leaving the loop straight after the remove keeps
                                                                // the ArrayList iterator from taking another step,
                                                                // which would throw ConcurrentModificationException.
                                                                break
                                                            }

                                                            // Runs for each local trip the loop reaches before a
                                                            // match, once per portal trip, so one trip may be
                                                            // checked several times.
                                                            checkLastUpdateState(trip, dbHelper)
                                                        }

                                                    }
                                                } else {
                                                    for (trip in localTrips) {
                                                        checkLastUpdateState(trip, dbHelper)
                                                    }
                                                }

                                            }

                                            // The counts are refreshed once no request is still
                                            // outstanding, after this response's deletions.
                                            if (requestCounter.decrementAndGet() == 0) {
                                                // refreshTripCount assigns LiveData values, which
                                                // needs the main thread.
                                                GlobalScope.launch(Dispatchers.Main) { refreshTripCount() }
                                            }
                                        }
                                    })
                                }
                            }

                            // The next group starts on this trip's day.
                            date = trip.startTime.dayOfYear
                            tempList = ArrayList()
                            val again = flushAgain
                            flushAgain = false
                            } while (again)
                        }

                        // Only DELIVERED and FAILED_TO_SEND trips are grouped; the trip joins the
                        // group that is open now.
                        if (trip.status == EventStatus.DELIVERED || trip.status == EventStatus.FAILED_TO_SEND) {
                            tempList.add(trip)
                        }
                    }
                }
            }
        }
    }

    /**
     * handful method to get batches from one trip
     */
    fun getEventBatches(trip: Trip): MutableList<Batch> {
        return TransmissionManager.getInstance(appContext).convertTripToBatches(trip)
    }

    internal fun checkLastUpdateState(trip: Trip, databaseHelper: SDDatabaseHelper) {
        // The first check only records the time, and the four-hour window counts from it.
        if (trip.lastStatusUpdate == null) {
            trip.lastStatusUpdate = DateTime.now()
            databaseHelper.updateTrip(trip)
        } else {
            // Example: a trip stamped at 09:00 and checked at 13:30 falls before the 09:30 cutoff
            // and is marked FAILED_TO_SEND; checked at 12:00, it is left alone.
            if (trip.lastStatusUpdate.isBefore(DateTime.now().minusHours(4).millis)) {
                // Both the stored event status and the trip row are updated, so both hold
                // FAILED_TO_SEND.
                databaseHelper.updateSingleTripEventStatus(trip, EventStatus.FAILED_TO_SEND)
                trip.status = EventStatus.FAILED_TO_SEND

                databaseHelper.updateTrip(trip)
            }
        }
    }

    /**
     * this method refresh all important values of tripCount and UnsentTripCount
     */
    internal fun refreshTripCount() {
        val tripCount = SCPSmartDriveManager.getInstance(appContext).allTrips.size
        val unsentTripCount = SCPSmartDriveManager.getInstance(appContext).allUnsentTrips.size

        val currentTripCount = this.tripCount.value
        val currentUnsentTripCount = this.unsentTripCount.value

        // Values are written only when they change, because LiveData notifies its observers on
        // every assignment, even of an equal value.
        if (currentTripCount == null || currentTripCount != tripCount) {
            this.tripCount.value = tripCount
        }

        if (currentUnsentTripCount == null || currentUnsentTripCount != unsentTripCount) {
            this.unsentTripCount.value = unsentTripCount
        }
    }

    /**
     * users can register broadcast receiver with this method
     * and override onTripStarted()
     * and  onTripEnded() methods
     */
    fun registerTripEventReceiver(receiver: TripEventReceiver) {
        val intentFilter = IntentFilter()
        intentFilter.addAction("com.Scope.android.ACTION_TRIP_STARTED")
        intentFilter.addAction("com.Scope.android.ACTION_TRIP_ENDED")
        // Listens for the same two actions as eventReceiver, delivered only within this process.
        LocalBroadcastManager.getInstance(appContext).registerReceiver(receiver, intentFilter)
    }

    /**
     * users can unregister a broadcast receiver registered
     * with registerTripEventReceiver()
     */
    fun unregisterTripEventReceiver(receiver: TripEventReceiver) {
        LocalBroadcastManager.getInstance(appContext).unregisterReceiver(receiver)
    }

    /**
     * Subclasses receive one callback for each trip action; other actions are ignored.
     */
    abstract class TripEventReceiver : BroadcastReceiver() {

        override fun onReceive(context: Context, intent: Intent) {
            val action = intent.action
            when (action) {
                "com.Scope.android.ACTION_TRIP_STARTED" -> onTripStarted()
                "com.Scope.android.ACTION_TRIP_ENDED" -> onTripEnded()
            }
        }

        abstract fun onTripStarted()
        abstract fun onTripEnded()
    }

    companion object {
        @Volatile
        private var instance: TripManagementHelper? = null

        /**
         * Double-checked locking: the volatile field makes the published instance visible to other
         * threads, and the synchronized block builds at most one. The context from the first call
         * is kept, and later contexts are ignored.
         */
        fun getInstance(context: Context): TripManagementHelper = instance ?: synchronized(this) {
            instance ?: TripManagementHelper(context).also { instance = it }
        }
    }

    override fun onTripTransmissionStarted(trip: Trip) {
        Timber.i("SENDING STARTED")
    }

    override fun onTripTransmissionFinished(trip: Trip?, error: ServiceError?) {
        Timber.i("SENDING FINISHED")
        // Fires whether or not error is null, so observers must check the result themselves.
        tripSendingFinished.call()
    }

}
