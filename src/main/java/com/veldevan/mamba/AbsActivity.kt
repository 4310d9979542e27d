/*
 * Base activity that logs its runtime class name on every onStart and, when a subclass supplies a
 * non-null analyticsEvent, reports that name through logAnalyticsEvent.
 */
package com.veldevan.mamba

import android.annotation.SuppressLint
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Lifecycle
import com.veldevan.mamba.utils.logAnalyticsEvent
import timber.log.Timber

@SuppressLint("Registered")
abstract class AbsActivity : AppCompatActivity() {

    override fun onStart() {
        super.onStart()

        val enclosingClass = this@AbsActivity.javaClass.simpleName
        Timber.i("Opening $enclosingClass")
        analyticsEvent?.let { logAnalyticsEvent(it) }
    }

    /**
     * True only while the lifecycle state is STARTED or RESUMED.
     */
    protected fun isStarted() =
        lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)


    protected open val analyticsEvent: String? = null

}
