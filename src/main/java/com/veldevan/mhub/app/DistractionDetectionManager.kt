package com.veldevan.mhub.app

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Build
import android.telephony.PhoneStateListener
import android.telephony.TelephonyManager
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import com.veldevan.common.interaction.LogHelper
import com.veldevan.common.models.DistractedDriverLiveEvent
import com.veldevan.common.models.DistractedDriverLiveEvent.DistractionDetectionType
import com.veldevan.common.utils.liveDistractedDriverEventCanceled
import com.veldevan.common.utils.liveDistractedDriverEventDetected
import com.veldevan.common.utils.liveDistractedDriverEventPaused
import com.veldevan.mhub.app.sensors.GyroSensor
import com.veldevan.mhub.models.DistractedDriverEvent
import com.veldevan.mhub.utils.SmartDriveUtils
import timber.log.Timber
import java.util.Date

/**
 * A manager class designed to help processing and detecting user distraction events during his trips.
 */
class DistractionDetectionManager(val context: Context, private val owner: LifecycleOwner, private val listener: DistractionDetectionManagerListener? = null) {

    companion object {
        //Default start id, used when no custom start id is supplied and after monitoring is stopped
        private const val DEFAULT_START_ID = 100
    }

    enum class DistractionDetectionEvent {
        SMS_SENT, PHONE_CALL
    }

    //----------------------------------------------Properties----------------------------------------------------//
    //Services
    private var telephonyManager: TelephonyManager? = null
    private var logHelper: LogHelper? = context.let { LogHelper(context).apply { bindLogFramework() } }
    //flags
    var userCurrentlyHavingACall: Boolean = false
    var userCurrentlyUsingPhone: Boolean = false
    var userUsingHeadset: Boolean = false
    var isMonitoring: Boolean = false

    //Distracted Drive Detection
    private var previousEvent: DistractedDriverEvent? = null
    private var potentialEndLocation: Location? = null
    private var tripStartDate: Date? = null
    var eventId: Int = DEFAULT_START_ID
    var phoneUseDetectionEnabled = true
    var phoneCallDetectionEnabled = true
    //----------------------------------------End properties------------------------------------------------------//

    ///An interface which client of the manager will need to implement to be notified about DistractionDetection events
    interface DistractionDetectionManagerListener {
        fun onDistractedDriverStartEventDetected(event: DistractedDriverEvent)
        fun onDistractedDriverEndEventDetected(event: DistractedDriverEvent, location: Location?)
        fun onDistractedDriverEventCanceled(event: DistractedDriverEvent)
        fun onDistractedDriverEventPaused(): Location?
    }

    //Init block, loads the detection preferences and prepares phone use detection
    init {
        eventId = DEFAULT_START_ID
        phoneUseDetectionEnabled = SmartDriveUtils.getBooleanPreference(context,
                "DISTRACTION_DETECTION_TYPE_PHONE_USE_PREF", true)
        phoneCallDetectionEnabled = SmartDriveUtils.getBooleanPreference(context,
                "DISTRACTION_DETECTION_TYPE_PHONE_CALL_PREF", true)

        if (phoneUseDetectionEnabled) {
            //init the common Gyro sensor required for using phone event detection
            GyroSensor.init(context)

            //Setup observers for Live event data
            observeUserUsingPhoneState()
        }
    }

    fun clear() {
        logHelper?.unbindLogFramework()
    }

    fun startMonitoring() {
        Timber.i("Distraction: startDistractionMonitoring! phoneCallDetectionEnabled: $phoneCallDetectionEnabled, phoneUseDetectionEnabled: $phoneUseDetectionEnabled")

        // Reset on stop. It is only written here.
        tripStartDate = Date()

        //Start phone call use detection
        if (phoneCallDetectionEnabled) {
            //start listening to the phone state
            startMonitorPhoneState()
        }

        isMonitoring = true

        //Start phone use detection
        if (phoneUseDetectionEnabled) {
            //Start Gyro sensor (to check the use)
            GyroSensor.start()
        }
    }

    fun stopMonitoring() {
        Timber.i("Distraction: stopDistractionMonitoring")

        if (phoneCallDetectionEnabled) {
            //stop listening to the phone state
            stopMonitoringPhoneState()
        }

        isMonitoring = false
        tripStartDate = null
        previousEvent = null
        potentialEndLocation = null
        // Ids restart from the default for each trip unless a custom start id is set again.
        eventId = DEFAULT_START_ID

        //always stop the Gyro sensor
        GyroSensor.stop()
    }

    ///Used to set the event starting id for the human driver events detected
    ///Supplying the last detected event id, the events will have the (lastEventId + 1).
    ///Supplying 0 uses the default start value
    fun setCustomEventStartId(lastDetectedEventId: Int) {
        val startId: Int

        if (lastDetectedEventId == 0) {
            startId = DEFAULT_START_ID
            Timber.i("Using default start value")
        } else {
            // For example, 57 gives 58, and 0 gives the default of 100.
            startId = lastDetectedEventId + 1
            Timber.i("Using start value: $startId")
        }
        eventId = startId
    }

    /**
     * Used to start de phone state monitoring and start to detect incoming/outgoing calls
     */
    private fun startMonitorPhoneState() {
        telephonyManager = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        telephonyManager?.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE)
        Timber.i("headphones plugged: %s", isHandsFreeSystemInUse())
    }

    /**
     * Used to stop monitoring phone calls
     */
    private fun stopMonitoringPhoneState() {
        // If monitoring was never started, telephonyManager is null and this does nothing.
        telephonyManager?.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE)
    }

    /**
     * Used to listen to phone state changed
     */
    private val phoneStateListener = object : PhoneStateListener() {
        override fun onCallStateChanged(state: Int, incomingNumber: String?) {
            val stateString: String = when (state) {
                TelephonyManager.CALL_STATE_IDLE -> {
                    userCurrentlyHavingACall = false
                    // This builds a NONE event, so any ongoing event with a different type is
                    // ended here.
                    endOngoingDistractedDetectionEvent()
                    "Idle"
                }
                TelephonyManager.CALL_STATE_OFFHOOK -> {
                    // Both flags are set before the trigger so the derived type reflects this
                    // call.
                    userCurrentlyHavingACall = true
                    // The headset state is sampled only when the call goes off-hook. It is not
                    // updated during the call.
                    userUsingHeadset = isHandsFreeSystemInUse()

                    if (!userUsingHeadset) {
                        Timber.i("DISTRACTION DETECTED: PHONE CALL")
                        //Log analytics for the Phone Call
                        logHelper?.sendLogEntry("DistractedDriving", DistractionDetectionEvent.PHONE_CALL.toString())
                    }

                    //update the phone call status & trigger events if that's true
                    distractionDetectionEventTriggered(DistractedDriverEvent(
                            isDistracted = true,
                            startEventSent = false,
                            endEventSent = false,
                            distractionType = DistractionDetectionType.NONE,
                            timestamp = System.currentTimeMillis()
                    ))

                    "OffHook"
                }
                // Ringing does not count as having a call.
                TelephonyManager.CALL_STATE_RINGING -> {
                    userCurrentlyHavingACall = false
                    "Ringing"
                }
                else -> "N/A"
            }
            Timber.i("onCallStateChanged: $stateString")
        }
    }

    /**
     * Used to check if a handsfree device is used when a call is received
     */
    private fun isHandsFreeSystemInUse(): Boolean {
        val am = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager

        //If it's Android Marshmallow or higher, we should check directly for the audio device types
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Returns on the first matching device. A2DP output counts as hands-free, as does SCO.
            for (deviceInfo in am.getDevices(AudioManager.GET_DEVICES_ALL)) {
                Timber.i(" %s", deviceInfo.type)

                if (deviceInfo.type == AudioDeviceInfo.TYPE_WIRED_HEADPHONES ||
                        deviceInfo.type == AudioDeviceInfo.TYPE_WIRED_HEADSET ||
                        deviceInfo.type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO ||
                        deviceInfo.type == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP) {
                    return true
                }
            }
        } else  //Fallback for older SDKs
            return am.isWiredHeadsetOn || am.isBluetoothScoOn || am.isBluetoothA2dpOn
        return false
    }

    private fun neededPermissionsGranted(): Boolean {
        //Check if we have the READ_SMS permission
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_SMS) != PackageManager.PERMISSION_GRANTED) {
            Timber.i("Distraction detection failed to start, permissions were not granted")
            return false
        }
        return true
    }

    /**
     * Used to start observing for live data triggered by the phone state
     */
    private fun observeUserUsingPhoneState() {
        // These observers follow the owner's lifecycle. They are only registered if phone use
        // detection was enabled at construction.
        liveDistractedDriverEventDetected.observe(owner, Observer<DistractedDriverLiveEvent> {
            // The flag must be set before the trigger, because the event type is derived from the
            // flags and not from the live event.
            userCurrentlyUsingPhone = it.isDistracted
            val newEvent = DistractedDriverEvent(
                    isDistracted = it.isDistracted,
                    startEventSent = it.startEventSent,
                    endEventSent = it.endEventSent,
                    distractionType = it.distractionType,
                    timestamp = it.timestamp,
                    duration = it.duration,
                    gyroX = it.gyroX,
                    gyroY = it.gyroY,
                    gyroZ = it.gyroZ
            )
            distractionDetectionEventTriggered(newEvent)
        })
        // The stored location is reset after each end event. An end with no pause of its own (a
        // call) reports the current location instead of an earlier pause's.
        liveDistractedDriverEventPaused.observe(owner, Observer<Void> {
            //Get the latest location for that event
            potentialEndLocation = listener?.onDistractedDriverEventPaused()
        })
        liveDistractedDriverEventCanceled.observe(owner, Observer<Void> {
            phoneUseEventCanceled()
        })
    }

    /**
     * Used to check if a distraction event has changed state, based on both distractedDriverEvent triggered by phone state and phone call
     */
    private fun distractionDetectionEventTriggered(newEvent: DistractedDriverEvent) {
        //Set the type of this new event, based on its current state values
        newEvent.distractionType = retrieveDistractionDetectedEventTypeBasedOnStates()

        //handle the usual flow, where the previousEvent is null
        if (previousEvent == null) {
            sendStartDistractedDetectionEvent(newEvent)
            return
        }

        // The lambda parameter shadows the property, so after the property is cleared below, the
        // checks further down still compare against the old event. For example, with USING_PHONE
        // ongoing and a call starting, the old event ends and the
        // USING_PHONE_AND_HAVING_A_PHONE_CALL_... event is started.
        previousEvent?.let { previousEvent ->

            //if the previous event is still ongoing, end it unless the type is unchanged
            if (previousEvent.ongoingEvent()) {
                //does the event has the same type?
                if (previousEvent.distractionType == newEvent.distractionType) return

                //if has not the same type, this means this is end event for the old type, so send the event and generate another one for the new distraction type
                previousEvent.id = eventId
                previousEvent.endEventSent = true
                //Apply the duration from new event, in case it was changed (ended by system because too long)...otherwise calculate it manually
                if (newEvent.duration == 0L) {
                    Timber.i("Distraction: End event didn't have duration. Calculating it manually...")
                    // In whole seconds, as DistractedDriver's: a start at timestamp 1000 and a new
                    // event at 4500 give a duration of 3.
                    previousEvent.duration = (newEvent.timestamp - previousEvent.timestamp) / 1000
                } else
                    previousEvent.duration = newEvent.duration
                previousEvent.timestamp = newEvent.timestamp
                //send distraction end event for the previous type
                this.previousEvent = null
                listener?.onDistractedDriverEndEventDetected(previousEvent,
                        potentialEndLocation ?: listener?.onDistractedDriverEventPaused())
                potentialEndLocation = null
                eventId++

            }

            //different type of distraction? send a new start one
            if (previousEvent.distractionType != newEvent.distractionType) {
                sendStartDistractedDetectionEvent(newEvent)
                return
            }

            //is the same? Check if the user going back to distracted state or not distracted anymore, so we can trigger the proper event
            if (previousEvent.isDistracted == newEvent.isDistracted) return

            // Only a return to the distracted state starts a new event. Leaving the distracted
            // state with the same type sends nothing here.
            if (newEvent.isDistracted)
                sendStartDistractedDetectionEvent(newEvent)
        }
    }

    /***
     * Used to cancel the ongoing detected event
     */
    private fun phoneUseEventCanceled() {
        previousEvent?.let {
            // Only a phone-use-only event can be canceled. Call-related events are left as they
            // are.
            if (it.distractionType == DistractionDetectionType.USING_PHONE) {
                listener?.onDistractedDriverEventCanceled(previousEvent!!)
                previousEvent = null
                potentialEndLocation = null
                // The id is used up even though no end event was sent.
                eventId++
            }
        }
    }

    /**
     * Used to send the start distraction detection event to the client
     */
    private fun sendStartDistractedDetectionEvent(newEvent: DistractedDriverEvent) {
        // NONE is never stored or reported. An idle call state with nothing ongoing gives no
        // callback, and after an end it leaves previousEvent null.
        if (newEvent.distractionType == DistractionDetectionType.NONE) return

        previousEvent = newEvent
        newEvent.startEventSent = true
        newEvent.id = eventId
        listener?.onDistractedDriverStartEventDetected(newEvent)
    }

    /**
     * Used to end any ongoing distraction detection event
     */
    private fun endOngoingDistractedDetectionEvent() {
        val newEvent = DistractedDriverEvent(
                isDistracted = false,
                startEventSent = false,
                endEventSent = false,
                distractionType = DistractionDetectionType.NONE,
                timestamp = System.currentTimeMillis()
        )
        distractionDetectionEventTriggered(newEvent)
    }

    /**
     * Used to retrieve the distraction detection type based on user call/phone use state
     */
    private fun retrieveDistractionDetectedEventTypeBasedOnStates(): DistractionDetectionType {
        //Scenario 1: user is using phone while having a call
        if (userCurrentlyUsingPhone && userCurrentlyHavingACall) {
            // The headset flag only matters together with the call flag. A phone-use-only type
            // ignores it.
            return if (userUsingHeadset) {
                DistractionDetectionType.USING_PHONE_AND_HAVING_A_PHONE_CALL_WITH_HEADSET
            } else {
                DistractionDetectionType.USING_PHONE_AND_HAVING_A_PHONE_CALL_WITHOUT_HEADSET
            }
        }

        //Scenario 2: user is using phone (without having a phone call)
        if (userCurrentlyUsingPhone) {
            return DistractionDetectionType.USING_PHONE
        }

        //Scenario 3: user is having a call (without using the phone)
        if (userCurrentlyHavingACall) {
            return if (userUsingHeadset) {
                DistractionDetectionType.PHONE_CALL_WITH_HEADSET
            } else {
                DistractionDetectionType.PHONE_CALL_WITHOUT_HEADSET
            }
        }

        //Scenario 4: user is neither using the phone nor having a call
        return DistractionDetectionType.NONE
    }

    //----------------------------------------End methods---------------------------------------------------------//
}
