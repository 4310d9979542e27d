/*
 * Exposes a sensor's stream of float arrays as LiveData, smoothed by an averaging filter. While it
 * has active observers it subscribes to the sensor's publish subject and posts each filtered
 * array; when they all leave, it disposes the subscription and stops the sensor.
 */
package com.veldevan.mhub.app.sensors.fsensor.data

import androidx.lifecycle.LiveData
import com.kircherelectronics.fsensor.filter.averaging.AveragingFilter
import com.veldevan.mhub.app.sensors.fsensor.LowPassLinearAccelerationScpSensor
import io.reactivex.Observer
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable

class LowPassLinearAccelerationSensorLiveData(private val sensor: LowPassLinearAccelerationScpSensor, private val averagingFilter: AveragingFilter): LiveData<FloatArray>() {

    private var compositeDisposable: CompositeDisposable = CompositeDisposable()

    override fun onActive() {
        sensor.run {
            publishSubject.subscribe(object : Observer<FloatArray> {
                override fun onSubscribe(d: Disposable) {
                    compositeDisposable.add(d)
                }
                override fun onNext(values: FloatArray) {
                    // postValue lets samples arrive on any thread; if several are posted before
                    // the main thread runs, observers see only the latest.
                    postValue(averagingFilter.filter(values))
                }
                override fun onError(e: Throwable) {}
                override fun onComplete() {}

            })
        }
    }

    override fun onInactive() {
        compositeDisposable.dispose()
        sensor.onStop()
    }
}
