/*
 * A LiveData that reports network availability while it has active observers. It registers a
 * connectivity broadcast receiver on activation and removes it on deactivation, and on each
 * broadcast it sets the result of RestClientUtils.isNetworkAvailable as its value.
 */
package com.veldevan.mamba.com.scope.mamba.utils

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import androidx.lifecycle.LiveData
import com.veldevan.portalapiclient.RestClientUtils

open class NetworkConnectionLiveData(private val context: Context):
    LiveData<Boolean>() {

    /**
     * Lazy, so that registration and unregistration use one receiver instance. unregisterReceiver
     * needs the same object that was registered.
     */
    private val networkReceiver: BroadcastReceiver by lazy {
        object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                value = RestClientUtils.isNetworkAvailable(context)
            }
        }
    }

    override fun onActive() {
        super.onActive()
        val filter = IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION)
        context.registerReceiver(networkReceiver, filter)
    }

    override fun onInactive() {
        super.onInactive()
        context.unregisterReceiver(networkReceiver)
    }
}
