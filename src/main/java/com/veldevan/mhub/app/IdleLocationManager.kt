package com.veldevan.mhub.app

import android.content.Context
import android.location.Location
import android.os.SystemClock
import com.google.android.gms.location.DetectedActivity
import com.veldevan.mhub.utils.PrefUtil
import java.util.concurrent.TimeUnit
import timber.log.Timber

/**
 * Process-wide state: the location buffer and two speed thresholds. Thresholds are learned while
 * the activity recognizer reports IN_VEHICLE and are persisted.
 */
object IdleLocationManager {
    /**
     * Set only by init. It must run before handleDetectedActivity writes the thresholds.
     */
    private lateinit var prefs: PrefUtil

    private val TIME_WINDOW_NANOS = TimeUnit.SECONDS.toNanos(20) // 20 seconds
    private const val MAX_VALID_CALCULATED_SPEED = 45 // 162 km/h (45 m/s)

    private val buffer = ArrayList<Location>()  // Buffer to hold locations within the time window

    private var speedThreshold = 3.0f // Default value in meters/second
    private var calculatedSpeedThreshold = 3.0f // Default value in meters/second

    // Initialize the manager with saved preferences
    fun init(context: Context) {
        prefs = PrefUtil(context)
        // Replaces the 3.0 defaults with the values last stored by handleDetectedActivity.
        speedThreshold = prefs.idleLocationSpeedThreshold
        calculatedSpeedThreshold = prefs.idleLocationCalculatedSpeedThreshold
    }

    // Method to handle new locations and clean up old ones
    fun handleLocations(locations: List<Location>) {
        // Add new locations and remove those older than the time window
        buffer.addAll(locations)
        val currentElapsedRealtime = SystemClock.elapsedRealtimeNanos()

        buffer.removeAll { currentElapsedRealtime - it.elapsedRealtimeNanos >= TIME_WINDOW_NANOS }

        if(buffer.size > 1) {
            // Batches may arrive out of time order. The last two entries are read as the newest
            // pair.
            buffer.sortBy { it.elapsedRealtimeNanos }
        }
        Timber.i("Updated buffer size: ${buffer.size}")

        // Get the most recent location for idle speed triggering
        val mostRecentLocation = buffer.lastOrNull()
        mostRecentLocation?.apply {
            // Adding the calculated speed based on the current (last) and last-1 location
            val calculatedSpeed = if(buffer.size >= 2) (distanceTo(buffer[buffer.size - 2]) / (elapsedRealtimeNanos - buffer[buffer.size - 2].elapsedRealtimeNanos)) * TimeUnit.SECONDS.toNanos(1) else -1
            Timber.i("Idle speed: ${speed} m/s, calculatedSpeed: ${calculatedSpeed} m/s" +
                    ", accuracy: ${accuracy} m")
        }
    }

    fun handleDetectedActivity(detectedActivity: Int) {
        if (detectedActivity == DetectedActivity.IN_VEHICLE) {
            // Get the current time
            val currentElapsedRealtime = SystemClock.elapsedRealtimeNanos()

            // Keep the locations within the time window, sorted by elapsedRealtimeNanos in ascending order (older to newer)
            val sortedBuffer = buffer
                .filter { currentElapsedRealtime - it.elapsedRealtimeNanos < TIME_WINDOW_NANOS }
                .sortedBy { it.elapsedRealtimeNanos }

            // Calculate the average speed from the locations in the buffer
            val averageSpeed = sortedBuffer.map { it.speed }.sum() / sortedBuffer.size

            // Calculate the average speed from the locations in the sorted buffer
            val averageCalculatedSpeed = calculateAverageSpeed(sortedBuffer)

            // Update the thresholds and log the new values
            if (sortedBuffer.isNotEmpty()) {
                speedThreshold = averageSpeed
            }

            // Calculated speed must not be negative (-1 means no valid samples)
            if (averageCalculatedSpeed >= 0) {
                calculatedSpeedThreshold = averageCalculatedSpeed
            }

            prefs.idleLocationSpeedThreshold = speedThreshold
            prefs.idleLocationCalculatedSpeedThreshold = calculatedSpeedThreshold

            Timber.i("Updated thresholds: speedThreshold = $speedThreshold, calculatedSpeedThreshold = $calculatedSpeedThreshold")
        }
    }

    /**
     * With an empty window the reported average is NaN and the calculated average is -1. Neither
     * exceeds a non-negative threshold, so UNKNOWN is returned.
     */
    fun getDetectedActivity(): Int {
        // Get the current time
        val currentElapsedRealtime = SystemClock.elapsedRealtimeNanos()

        // Keep the locations within the time window, sorted by elapsedRealtimeNanos in ascending order (older to newer)
        val sortedBuffer = buffer
            .filter { currentElapsedRealtime - it.elapsedRealtimeNanos < TIME_WINDOW_NANOS }
            .sortedBy { it.elapsedRealtimeNanos }

        // Calculate the average reported speed from the locations in the buffer
        val averageSpeed = sortedBuffer.map { it.speed }.sum() / sortedBuffer.size

        // Calculate the average calculated speed from the locations in the sorted buffer
        val averageCalculatedSpeed = calculateAverageSpeed(sortedBuffer)

        // Decide if the averageSpeed exceeds the thresholds
        val isMoving = averageSpeed > speedThreshold || averageCalculatedSpeed > calculatedSpeedThreshold

        return if (isMoving) {
            DetectedActivity.IN_VEHICLE
        } else {
            DetectedActivity.UNKNOWN
        }
    }

    /**
     * Averages the speed between consecutive fixes, derived from distance and time. Returns -1
     * when no pair is valid, including when there are fewer than two locations.
     */
    private fun calculateAverageSpeed(locations: List<Location>): Float {
        var totalSpeed = 0.0f
        var validSamples = 0

        for(index in 1 until locations.size){
            val timeDiffNanos = locations[index].elapsedRealtimeNanos - locations[index - 1].elapsedRealtimeNanos
            val calculatedSpeed = (locations[index].distanceTo(locations[index - 1]) / timeDiffNanos) * TimeUnit.SECONDS.toNanos(1) // Convert to m/s
            // Equal timestamps divide by zero. The result is Infinity, or NaN for zero distance,
            // and both fail this test, so the pair is skipped.
            if (calculatedSpeed < MAX_VALID_CALCULATED_SPEED) {
                totalSpeed += calculatedSpeed
                validSamples++
            }
        }

        return if (validSamples > 0) totalSpeed / validSamples else -1.0f
    }
}
