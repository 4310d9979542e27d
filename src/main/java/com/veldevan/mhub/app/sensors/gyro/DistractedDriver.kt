/*
 * Turns a stream of three-axis samples into distraction episodes. Each sample is reduced to one
 * RMS value in a window. Each time the window fills, its standard deviation, optionally low-pass
 * filtered, drives a state machine. The machine opens an episode when the value rises above
 * threshold, posts a pause when it falls back, and closes the episode after hysteresisTime below
 * threshold. Closed episodes longer than minTotalDuration are queued for getEvent and announced
 * through the shared live events; shorter ones are announced as canceled.
 */
package com.veldevan.mhub.app.sensors.gyro

import com.veldevan.common.models.DistractedDriverLiveEvent
import com.veldevan.common.utils.liveDistractedDriverEventCanceled
import com.veldevan.common.utils.liveDistractedDriverEventDetected
import com.veldevan.common.utils.liveDistractedDriverEventPaused
import kotlin.math.pow
import kotlin.math.sqrt
import timber.log.Timber

class DistractedDriver {
    companion object {
        private val TAG = DistractedDriver::class.java.simpleName

        /**
         * Root mean square of the components, not the vector length: for [3, 4, 0] it gives
         * sqrt(25/3) ≈ 2.89 rather than 5.
         */
        fun scalar(values: FloatArray): Float {
            var sum = 0.0f
            for (value in values) {
                sum += value.pow(2.0f)
            }

            return sqrt(sum / values.size)
        }
        fun mean(values: FloatArray): Float {
            var sum = 0.0f

            for (value in values) {
                sum += value
            }
            return sum / values.size
        }
        /**
         * Population standard deviation, dividing by n: for [1, 3] the mean is 2 and the result is
         * 1.
         */
        fun std(values: FloatArray): Float {
            val mean = mean(values)

            var sum = 0.0f
            for (value in values) {
                sum += (value-mean).pow(2.0f)
            }

            return sqrt(sum/values.size)
        }
    }

    var startTimeStamp: Long = 0
    var endTimeStamp: Long = 0
    var tempEndTimeStamp: Long = 0
    var duration: Long = 0
    /**
     * Set to 1 after a window above threshold and to 0 after one at or below it; it is read only
     * to log a resume.
     */
    var laststate: Int = 0
    var tempEndCount = 0
    /**
     * Set true only by the run that opens an episode or closes one long enough to be queued; every
     * state machine run clears it first.
     */
    var driverDistractedTrigger: Boolean = false

    var isDistracted: Boolean = false

    var threshold: Float = 0.4f

    var std: Float = 0f
    var filteredstd: Float = 0f
    var enableFilter = false
    var sampleRate = 200
    var windowSize = 200        // The number of samples used to calculate the standard deviation
    var hysteresisTime = 10000  // Wait for the hysteresis time to pass before ending the distraction
    var filterCutOff = 10.0f

    var minStartDuration = 500      // Minimum start time to count as distraction
    var minTotalDuration = 5000     // Minimum total time to count as total distraction

    /**
     * Advanced once per full window with that window's std, not once per sample.
     */
    private val lowPassFilter = Butter(2, 10f, 200f)

    /**
     * Circular buffer of per-sample RMS values; its length comes from windowSize at construction.
     */
    var samples: FloatArray = FloatArray(windowSize)
    var samplecount = 0

    /**
     * count numbers state machine runs since the last close; startCount and tempEndCount hold the
     * run at which an episode opened or a pause began, and 0 means none, since count is
     * incremented before use.
     */
    var count = 0
    var endCount = 0
    var startCount = 0

    private var distractedEvents: ArrayList<DistractedEvent> = ArrayList()

    inner class DistractedEvent {
        var startTime: Long = 0
        var endTime: Long = 0
    }

    /**
     * Removes and returns the oldest queued episode, or null when none is waiting.
     */
    fun getEvent() : DistractedEvent? {
        return if(distractedEvents.isNotEmpty())
            distractedEvents.removeAt(0)
        else
            null
    }

    /**
     * Needs at least three values, because the state machine copies the first three into live
     * events. It returns the trigger from the last evaluated window, so the result stays the same
     * across the calls between windows; with windowSize 200 the machine runs on every 200th call.
     */
    fun addSample(values: FloatArray): Boolean {

        if (samplecount >= samples.size)
            samplecount = 0

        samples[samplecount++] = scalar(values)

        if(samplecount == windowSize) {
            std            = std(samples)
            // The filter advances on every window even when enableFilter is false, so its history
            // stays current if the flag is switched on.
            filteredstd    = lowPassFilter.filter(std)

            if(enableFilter)
                stateMachine(filteredstd, values)
            else
                stateMachine(std, values)

            samplecount = 0
        }

        return driverDistractedTrigger
    }


    private fun stateMachine(data: Float, values: FloatArray) {
        var event: DistractedEvent
        var now: Long
        count++
        driverDistractedTrigger = false

        // The test is strictly greater, so a value equal to threshold counts as quiet.
        if (data > threshold) {
            // If we haven't set a previous start count then do it now
            if (startCount == 0) {
                startCount = count
                startTimeStamp = System.currentTimeMillis()
                // Gap since the previous episode ended; before any episode has ended, endTimeStamp
                // is 0, so this is the full clock reading.
                duration = startTimeStamp-endTimeStamp
                Timber.i("Distraction: Start ${startTimeStamp}ms CurrentValue: $data")
                driverDistractedTrigger = true
            }
            if (laststate == 0) {
                now = System.currentTimeMillis()
                Timber.i("Distraction: Resume ${now}ms CurrentValue: $data")
            }
            // A loud window cancels any pending pause, so the hysteresis timer restarts at the
            // next quiet window.
            tempEndCount = 0
            laststate = 1

            duration = startTimeStamp-endTimeStamp
            // startTimeStamp stays fixed for the episode, so this test gives the same answer on
            // every window of it, and when it passes a detected event is posted on each loud
            // window. Example: previous end 10 000 ms and new start 10 300 ms give 300, which is
            // not over 500, so nothing is posted.
            if(duration > minStartDuration) {       // If we are more than the minimum time
                isDistracted = true
                val liveEvent = DistractedDriverLiveEvent(isDistracted = true,
                                                          endEventSent = false,
                                                          startEventSent = false,
                                                          distractionType = DistractedDriverLiveEvent.DistractionDetectionType.USING_PHONE,
                                                          timestamp = startTimeStamp,
                                                          duration = 0,
                                                          gyroX = values[0],
                                                          gyroY = values[1],
                                                          gyroZ = values[2])
                liveDistractedDriverEventDetected.postValue(liveEvent)
            }

        } else {
            // Some notification here to create the hysteresis bar
            if (tempEndCount == 0) {
                // Only the first quiet window after activity records the pause start and posts the
                // pause.
                tempEndCount = count
                tempEndTimeStamp = System.currentTimeMillis()
                liveDistractedDriverEventPaused.postCall()
                Timber.i("Distraction: Hysteresis ${tempEndTimeStamp}ms CurrentValue: $data")
            }

            now = System.currentTimeMillis()
            duration = now-tempEndTimeStamp

            // Example: with the pause beginning at 108 000 ms and the default 10 000 ms, the first
            // quiet window after 118 000 ms closes the episode.
            if (duration > hysteresisTime) {
                endCount = count
                if (startCount > 0) {
                    // The end is dated at the pause start, not at hysteresis expiry. A start of
                    // 100 000 ms gives 8 000 ms, over 5 000, so the episode is queued; a pause at
                    // 103 000 ms would give 3 000 and be canceled.
                    endTimeStamp = tempEndTimeStamp
                    duration = endTimeStamp - startTimeStamp

                    if(duration > minTotalDuration) {  // If we are more than the minimum time
                        event = DistractedEvent()
                        event.startTime = startTimeStamp
                        event.endTime = endTimeStamp

                        distractedEvents.add(event)
                        Timber.i("Distraction: End Duration:$duration Start:${startTimeStamp}ms End:${endTimeStamp}ms CurrentValue: $data")
                        driverDistractedTrigger = true
                        isDistracted = false

                        // Duration is posted in whole seconds by integer division, so 8 000 ms
                        // becomes 8.
                        val liveEvent = DistractedDriverLiveEvent(isDistracted = false,
                                                                  endEventSent = false,
                                                                  startEventSent = false,
                                                                  distractionType = DistractedDriverLiveEvent.DistractionDetectionType.USING_PHONE,
                                                                  timestamp = endTimeStamp,
                                                                  duration = (duration/1000),
                                                                  gyroX = values[0],
                                                                  gyroY = values[1],
                                                                  gyroZ = values[2])

                        liveDistractedDriverEventDetected.postValue(liveEvent)

                    } else {
                        Timber.i("Distraction: Canceled Duration:$duration Start:${startTimeStamp}ms End:${endTimeStamp}ms CurrentValue: $data")
                        liveDistractedDriverEventCanceled.postCall()
                    }
                }
                // Clearing startCount lets the next loud window open a new episode. tempEndCount
                // is left set, so later quiet windows keep measuring from the same pause start and
                // only repeat this reset until a loud window clears it.
                startCount = 0
                count = 0
            }
            laststate = 0
        }
    }

}
