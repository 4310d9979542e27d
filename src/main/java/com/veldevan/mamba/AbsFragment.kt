/*
 * Fragment counterpart of the activity base: each onStart logs the runtime class name, then passes
 * analyticsEvent to logAnalyticsEvent only when a subclass overrides it with a non-null value.
 */
package com.veldevan.mamba

import android.annotation.SuppressLint
import androidx.fragment.app.Fragment
import com.veldevan.mamba.utils.logAnalyticsEvent
import timber.log.Timber

@SuppressLint("Registered")
abstract class AbsFragment : Fragment() {

    override fun onStart() {
        super.onStart()

        val enclosingClass = this@AbsFragment.javaClass.simpleName
        Timber.i("Opening $enclosingClass")
        analyticsEvent?.let { logAnalyticsEvent(it) }
    }

    protected open val analyticsEvent: String? = null
}
