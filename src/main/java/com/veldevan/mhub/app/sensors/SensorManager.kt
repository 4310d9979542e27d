/*
 * Buffers smoothed linear-acceleration readings from a device sensor and answers magnitude
 * queries, in units of g, for a single time or a time window. getInstance supplies one shared
 * instance. Construction attaches a LiveData observer tied to the lifecycle owner, configures the
 * sensor and leaves it stopped, so start must be called before any samples arrive. Each observed
 * reading is stored from a background coroutine into a bounded buffer, and every read and write of
 * that buffer synchronizes on the list itself. stop empties the buffer, while clear cancels the
 * coroutines and drops the shared instance.
 */
package com.veldevan.mhub.app.sensors

import android.content.Context
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import com.kircherelectronics.fsensor.filter.averaging.AveragingFilter
import com.kircherelectronics.fsensor.filter.averaging.LowPassFilter
import com.veldevan.common.CoroutineDispatcherProvider
import com.veldevan.mhub.app.sensors.fsensor.LowPassLinearAccelerationScpSensor
import com.veldevan.mhub.app.sensors.fsensor.data.LowPassLinearAccelerationSensorLiveData
import com.veldevan.mhub.app.sensors.fsensor.data.ScpAcceleration
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlin.math.max
import kotlin.math.sqrt
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import timber.log.Timber

/**
 * Utility class Sensor Manager, responsible for keeping track of sensor usage.
 */
open class SensorManager(context: Context, private val owner: LifecycleOwner) {

    private var sensor: LowPassLinearAccelerationScpSensor
    /**
     * getAveragingFilter also assigns this field as a side effect. The init block passes the
     * filter to the LiveData, which works only because this declaration runs before init.
     */
    private var averagingFilter: AveragingFilter = getAveragingFilter()
    private val lowPassLinearAccelerationLiveData: LowPassLinearAccelerationSensorLiveData

    /**
     * Samples are held in arrival order, so index 0 is always the oldest.
     */
    internal val accelerationBuffer = arrayListOf<ScpAcceleration>()
    /**
     * Once the buffer is full, each new sample evicts index 0, so the size never goes above 1000.
     */
    internal val accelerationBufferSizeThreshold = 1000
    private val dispatcherProvider = CoroutineDispatcherProvider()
    private val coroutineSupervisor = SupervisorJob()
    /**
     * The SupervisorJob keeps one failed launch from cancelling the others. clear cancels it,
     * which also ends any writes still pending.
     */
    protected val viewModelScope = CoroutineScope(dispatcherProvider.main + coroutineSupervisor)

    /**
     * This is passed to each buffer-writing launch so that a failure is logged rather than
     * propagated.
     */
    internal val coroutineExceptionHandler: CoroutineExceptionHandler = object : AbstractCoroutineContextElement(CoroutineExceptionHandler),
        CoroutineExceptionHandler {
        override fun handleException(context: CoroutineContext, exception: Throwable) {
            exception.printStackTrace()
            Timber.i("CoroutineExceptionHandler: $exception")
        }
    }

    /**
     * The order matters here: observe first, then set the filter time constant and rate, and
     * finally stop so that the manager starts idle with an empty buffer.
     */
    init {
        sensor = LowPassLinearAccelerationScpSensor(context)
        lowPassLinearAccelerationLiveData = LowPassLinearAccelerationSensorLiveData(sensor, averagingFilter)
        Timber.i("Initializing Sensor Manager!")

        observeSensorData()
        initializeAccelerationSensor()
        stop()
    }

    fun start() {
        Timber.i("Starting Sensor Manager!")
        sensor.onStart()
    }

    fun stop() {
        Timber.i("Stopping Sensor Manager!")
        clearAccelerationBuffer()
        sensor.onStop()
    }

    fun clear() {
        Timber.i("Clearing Sensor Manager!")
        sensor.clear()
        coroutineSupervisor.cancel()
        // Resetting this makes the next getInstance call build a fresh manager.
        instance = null
    }

    private fun initializeAccelerationSensor() {
        sensor.apply {
            setFSensorLpfLinearAccelerationTimeConstant(LPF_LINEAR_ACCELERATION_TIME)
            setSensorFrequency(android.hardware.SensorManager.SENSOR_DELAY_NORMAL)
        }
    }

    private fun observeSensorData() {
        lowPassLinearAccelerationLiveData.observe(owner, Observer<FloatArray?> { lowPassLinearAccelerationLiveData ->
            lowPassLinearAccelerationLiveData?.let { linearAccelerationData ->
                viewModelScope.launch(coroutineExceptionHandler) {
                    // Several launches can run at once on this dispatcher, which is why the buffer
                    // update below is synchronized.
                    withContext(dispatcherProvider.backgroundHeavy) {
                        val xAxis = linearAccelerationData[0].toDouble()
                        val yAxis = linearAccelerationData[1].toDouble()
                        val zAxis = linearAccelerationData[2].toDouble()
                        // This is wall-clock time taken when the sample is processed, not the
                        // sensor event time. Query times must use the same clock.
                        val timestamp = System.currentTimeMillis()

                        val acceleration = ScpAcceleration(xAxis, yAxis, zAxis, timestamp)
                        synchronized(accelerationBuffer) {
                            // Drop the oldest sample once the buffer is full
                            if (accelerationBuffer.size >= accelerationBufferSizeThreshold) {
                                accelerationBuffer.removeAt(0)
                            }
                            accelerationBuffer.add(acceleration)
                        }
                    }
                }
            }
        })
    }

    /**
     * Finds the sample whose timestamp is closest to time and returns its vector magnitude divided
     * by 9.8. For example, (3, 4, 0) gives 5 / 9.8 ≈ 0.51 g. If there are duplicate timestamps,
     * indexOf picks the first one. If the matched timestamp is not in the list, pos is -1 and the
     * result is 0.0.
     */
    fun getAccelerationFromAccelerometer(time: Long): Double {
        synchronized(accelerationBuffer) {
            val timestamps = accelerationBuffer.map { it.timestamp }
            val closestTimestamp = AccelerationUtils.getClosestMatchTimestamp(time, timestamps)
            val pos = timestamps.indexOf(closestTimestamp)

            Timber.i("getAccelerationFromAccelerometer. pos: $pos, buffer: ${accelerationBuffer.size}")
            return if (pos < accelerationBuffer.size && pos >= 0) {
                val acceleration = accelerationBuffer[pos]
                val value = sqrt(
                    acceleration.xAxis * acceleration.xAxis +
                            acceleration.yAxis * acceleration.yAxis +
                            acceleration.zAxis * acceleration.zAxis
                )
                // Expressed in units of g
                value / 9.8
            } else {
                0.0
            }
        }
    }

    /**
     * Returns the peak magnitude in g over the samples from startPos inclusive to endPos
     * exclusive. For example, magnitudes 0.2, 0.7 and 0.4 give 0.7. If both times match the same
     * sample, the sublist is empty and the result is 0.0.
     */
    fun getAccelerationFromAccelerometer(startTime: Long, endTime: Long): Double {
        synchronized(accelerationBuffer) {
            val timestamps = accelerationBuffer.map { it.timestamp }
            val startTimestamp = AccelerationUtils.getClosestMatchTimestamp(startTime, timestamps)
            val endTimestamp = AccelerationUtils.getClosestMatchTimestamp(endTime, timestamps)
            val startPos = timestamps.indexOf(startTimestamp)
            val endPos = timestamps.indexOf(endTimestamp)

            if (startPos >= 0 && endPos >= 0) {
                val eventAcceleration = accelerationBuffer.subList(startPos, endPos)
                if (eventAcceleration.isNotEmpty()) {
                    return eventAcceleration.map {
                        val value = sqrt(
                            it.xAxis * it.xAxis + it.yAxis * it.yAxis + it.zAxis * it.zAxis
                        )
                        value / 9.8
                    }.reduce { acc, fl -> max(acc, fl) }
                }
            }
            return 0.0
        }
    }

    private fun getAveragingFilter(): AveragingFilter {
        // This writes the field directly, so the field initializer and this return hold the same
        // filter.
        averagingFilter = LowPassFilter()
        (averagingFilter as LowPassFilter).setTimeConstant(LOW_PASS_FILTER_TIME_CONSTANT)
        return averagingFilter
    }

    private fun clearAccelerationBuffer() {
        Timber.i("CLEARING ACCELERATION BUFFER")
        synchronized(accelerationBuffer) {
            accelerationBuffer.clear()
        }
    }

    companion object {
        const val LOW_PASS_FILTER_TIME_CONSTANT = 0.5f
        const val LPF_LINEAR_ACCELERATION_TIME = 0.5f

        @Volatile
        private var instance: SensorManager? = null

        /**
         * This uses double-checked locking on the volatile field. Once an instance exists, the
         * context and owner arguments are ignored, so the observer stays bound to the first owner.
         */
        @JvmStatic
        fun getInstance(context: Context, owner: LifecycleOwner): SensorManager =
            instance
                ?: synchronized(this) {
                    instance
                        ?: SensorManager(context, owner).also { instance = it }
                }
    }

}
