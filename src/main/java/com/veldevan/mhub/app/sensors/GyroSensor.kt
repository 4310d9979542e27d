/*
 * A singleton that reads the device gyroscope and passes each reading after the first to a
 * DistractedDriver detector configured from stored preferences. init must run before start,
 * because init obtains the SensorManager and the sensor that start registers against. Each event
 * updates the shared sampleRecord, wraps the x, y and z values in a numbered Sample and forwards
 * it to the detector. stop unregisters the listener and replaces the record and detector with new
 * ones, reloading the configuration into the new detector. A later start therefore begins from
 * reset state.
 */
package com.veldevan.mhub.app.sensors

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import com.veldevan.mhub.app.sensors.gyro.DistractedDriver
import com.veldevan.mhub.app.sensors.gyro.Sample
import com.veldevan.mhub.app.sensors.gyro.SampleRecord
import com.veldevan.mhub.utils.SmartDriveUtils
import timber.log.Timber

object GyroSensor {


    /**
     * Replaced on every stop(), so any caller holding an earlier reference keeps the old detector.
     */
    var distractedDriver = DistractedDriver()

    /**
     * Holds the latest gyro reading and is overwritten by each processed event. It is replaced by
     * a new SampleRecord in stop().
     */
    var sampleRecord : SampleRecord = SampleRecord()

    /**
     * Holds the timestamp of the previous sensor event. 0 means no event has been seen yet, so the
     * next event only has its timestamp recorded.
     */
    var lastGyroTimestamp = 0L
    private var globalSampleIndex = 0

    /**
     * Prevents start() from registering twice and stop() from unregistering when nothing is
     * registered.
     */
    private var sensorListenerRegistered = false
    private var sensorManager : SensorManager? = null
    /**
     * Application context kept so stop() can reload preferences without one being passed in. It
     * stays null until init runs.
     */
    private var configContext : Context? = null
    var sensorGyro: Sensor? = null

    private val samples: ArrayList<Sample> = arrayListOf()


    fun init(mContext: Context){
        // Only the first call has any effect. Later calls, even with a different context, keep the
        // existing manager, sensor and configuration.
        if (sensorManager == null){
            sensorManager = mContext.getSystemService(Context.SENSOR_SERVICE) as SensorManager
            if (sensorManager?.getDefaultSensor(Sensor.TYPE_GYROSCOPE) != null) {
                sensorGyro = sensorManager?.getDefaultSensor(Sensor.TYPE_GYROSCOPE)
                Timber.i("GyroSensor: Success! Sensor retrieved!")
            } else {
                Timber.e("GyroSensor: Failure! No magnetometer")
            }

            // Setup the configuration for the gyro from the stored preferences
            configContext = mContext.applicationContext
            setupGyroConfiguration(mContext)
        }
    }

    fun start(){
        if (sensorListenerRegistered == false) {
            Timber.d("Starting GyroSensor (Distracted Driver)")
            sensorListenerRegistered = true
            // SENSOR_DELAY_FASTEST asks for events as quickly as the hardware delivers them. The
            // flag above is set even if sensorManager is null and nothing gets registered.
            sensorManager?.registerListener(gyroListener, sensorGyro, SensorManager.SENSOR_DELAY_FASTEST)
        }
    }

    fun stop(){
        Timber.d("Stopping GyroSensor (Distracted Driver)")
        if (sensorListenerRegistered) {
            // Unregister sensor listener if it's currently registered
            sensorManager?.unregisterListener(gyroListener)
            sensorListenerRegistered = false
        }

        // Clean up and reset samples
        sampleRecord = SampleRecord()
        // The new DistractedDriver gets the stored configuration again (init runs its setup only once).
        distractedDriver = DistractedDriver()
        // If init was never called, this step is skipped and the new detector gets no preference
        // values.
        configContext?.let { setupGyroConfiguration(it) }
        clearSamples()

        // Reset values
        lastGyroTimestamp = 0
        // With lastGyroTimestamp back at 0, the first event after a restart is only timestamped, and
        // indices restart from 0.
        globalSampleIndex = 0
    }

    /**
     * Copies eight stored preferences into whichever distractedDriver is current. The filter
     * cut-off is read as an Int and converted to Float, and false is passed as the fallback for
     * enableFilter.
     */
    private fun setupGyroConfiguration(mContext: Context) {
        // Read at the first init and again when stop() makes a new detector.
        val sampleRate = SmartDriveUtils.getIntPreference(mContext, "DISTRACTION_DETECTION_SAMPLE_RATE_PREF")
        val windowSize = SmartDriveUtils.getIntPreference(mContext, "DISTRACTION_DETECTION_WINDOW_SIZE_PREF")
        val hysteresisTime = SmartDriveUtils.getIntPreference(mContext,"DISTRACTION_DETECTION_HYSTERESIS_TIME_PREF")
        val threshold = SmartDriveUtils.getFloatPreference(mContext,"DISTRACTION_DETECTION_THRESHOLD_PREF")
        val minStartDuration = SmartDriveUtils.getIntPreference(mContext, "DISTRACTION_DETECTION_MINIMUM_START_DURATION_PREF")
        val minTotalDuration = SmartDriveUtils.getIntPreference(mContext, "DISTRACTION_DETECTION_MINIMUM_TOTAL_DURATION_PREF")
        val filterCutOff = SmartDriveUtils.getIntPreference(mContext,"DISTRACTION_DETECTION_FILTER_CUT_OFF_PREF")
        val enableFilter = SmartDriveUtils.getBooleanPreference(mContext,"DISTRACTION_DETECTION_ENABLE_FILTER_PREF", false)

        distractedDriver.sampleRate = sampleRate
        distractedDriver.windowSize = windowSize
        distractedDriver.hysteresisTime = hysteresisTime
        distractedDriver.threshold = threshold
        distractedDriver.minStartDuration = minStartDuration
        distractedDriver.minTotalDuration = minTotalDuration
        distractedDriver.filterCutOff = filterCutOff.toFloat()
        distractedDriver.enableFilter = enableFilter

        Timber.d("Setting up gyro configuration. sampleRate: ${sampleRate}, windowSize: ${windowSize}, hysteresisTime: ${hysteresisTime}, threshold: ${threshold}, minStartDuration: ${minStartDuration}, minTotalDuration: ${minTotalDuration}, filterCutOff: ${filterCutOff}, enableFilter: ${enableFilter}")
    }

    /**
     * Samples of any other type are dropped.
     */
    private fun addSample(sample: Sample) {
        // Add gyroscope sample (type 0) to distracted driver utility
        if (sample.type == 0) {
            distractedDriver.addSample(floatArrayOf(sample.x, sample.y, sample.z))
        }
    }

    private fun clearSamples(){
        samples.clear()
    }

    private val gyroListener = object : SensorEventListener{
        override fun onSensorChanged(event: SensorEvent) {
            // The first event only records its timestamp
            if(lastGyroTimestamp != 0L){
                // For a TYPE_GYROSCOPE event, values 0 to 2 are the angular rates around the x, y
                // and z axes.
                val gx = event.values[0]
                val gy = event.values[1]
                val gz = event.values[2]

                // Set the sample record to the values from the sensor
                sampleRecord.gyro.gx = gx
                sampleRecord.gyro.gy = gy
                sampleRecord.gyro.gz = gz
                sampleRecord.gyro.timeStamp = event.timestamp
                sampleRecord.gyroUpdated = true

                val sample = Sample()
                sample.x = gx
                sample.y = gy
                sample.z = gz
                sample.timeStamp = event.timestamp
                // Post-increment, so the first forwarded sample after start or stop gets index 0.
                sample.index = globalSampleIndex++
                sample.type = 0

                addSample(sample)
            }

            // Runs for every event, including the first. For example, a first event at 1000 is
            // only stored here, and a second event then passes the nonzero check and is processed.
            lastGyroTimestamp = event.timestamp
        }

        // Accuracy changes are ignored.
        override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) {
        }

    }
}
