/*
 * Passes beacon, car and emergency-button events inside the app through LocalBroadcastManager.
 * Each notify method sends one Intent with a fixed action string. Some also carry the beacon's
 * name under KEY_NAME, or a composed text under KEY_MSG. registerEventsReceiver subscribes an
 * EventsReceiver to all nine actions, and its onReceive maps each action to one abstract callback.
 * A receiver gets events only between registerEventsReceiver and unregisterEventsReceiver with the
 * same instance.
 */
package com.veldevan.ibeacons

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.veldevan.ibeacons.model.ScpBeacon
import com.veldevan.ibeacons.model.UserActivity
import java.text.SimpleDateFormat
import java.util.Date

/**
 * Extra keys shared by the senders below and EventsReceiver.onReceive: KEY_NAME holds a beacon
 * name and KEY_MSG holds the missing-beacons text.
 */
private const val KEY_NAME = "KEY_NAME"
private const val KEY_MSG = "KEY_MSG"

/**
 * Each action is sent by exactly one notify method and handled by one branch in onReceive. A new
 * action must also be added to the filter in registerEventsReceiver, or receivers never get it.
 */
private const val ACTION_MY_CAR_FOUND = "ACTION_MY_CAR_FOUND"
private const val ACTION_MY_CAR_LOST = "ACTION_MY_CAR_LOST"
private const val ACTION_PAIRED = "ACTION_PAIRED"
private const val ACTION_UNPAIRED = "ACTION_UNPAIRED"
private const val ACTION_UPDATED = "ACTION_UPDATED"
private const val ACTION_IN_RANGE = "ACTION_IN_RANGE"
private const val ACTION_OUT_OF_RANGE = "ACTION_OUT_OF_RANGE"
private const val ACTION_MISSING_BEACONS = "ACTION_MISSING_BEACONS"
private const val ACTION_EMERGENCY_BUTTON_PRESSED = "ACTION_EMERGENCY_BUTTON_PRESSED"

object IBFHelper {
    /**
     * One filter lists all nine actions, so a single EventsReceiver gets every event and sorts
     * them itself by action.
     */
    fun registerEventsReceiver(appContext: Context, receiver: EventsReceiver) {
        val intentFilter = IntentFilter()
        intentFilter.addAction(ACTION_MY_CAR_FOUND)
        intentFilter.addAction(ACTION_MY_CAR_LOST)
        intentFilter.addAction(ACTION_PAIRED)
        intentFilter.addAction(ACTION_UNPAIRED)
        intentFilter.addAction(ACTION_UPDATED)
        intentFilter.addAction(ACTION_IN_RANGE)
        intentFilter.addAction(ACTION_OUT_OF_RANGE)
        intentFilter.addAction(ACTION_MISSING_BEACONS)
        intentFilter.addAction(ACTION_EMERGENCY_BUTTON_PRESSED)

        // LocalBroadcastManager delivers only within this app's process, so these events never
        // reach other apps.
        LocalBroadcastManager.getInstance(appContext).registerReceiver(receiver, intentFilter)
    }

    /**
     * Pass the same receiver instance that was registered, or it stays subscribed.
     */
    fun unregisterEventsReceiver(appContext: Context, receiver: EventsReceiver) {
        LocalBroadcastManager.getInstance(appContext).unregisterReceiver(receiver)
    }

    fun notifyMyCarFound(appContext: Context) {
        LocalBroadcastManager.getInstance(appContext).sendBroadcast(Intent(ACTION_MY_CAR_FOUND))
    }

    fun notifyMyCarLost(appContext: Context) {
        LocalBroadcastManager.getInstance(appContext).sendBroadcast(Intent(ACTION_MY_CAR_LOST))
    }

    /**
     * Only the beacon's name is sent. If it is null, the receiver sees "UNKNOWN" instead.
     */
    fun notifyBeaconPaired(appContext: Context, beacon: ScpBeacon) {
        LocalBroadcastManager.getInstance(appContext)
            .sendBroadcast(Intent(ACTION_PAIRED).putExtra(KEY_NAME, beacon.name))
    }

    fun notifyBeaconUnpaired(appContext: Context, beacon: ScpBeacon) {
        LocalBroadcastManager.getInstance(appContext)
            .sendBroadcast(Intent(ACTION_UNPAIRED).putExtra(KEY_NAME, beacon.name))
    }

    fun notifyBeaconUpdated(appContext: Context, beacon: ScpBeacon) {
        LocalBroadcastManager.getInstance(appContext)
            .sendBroadcast(Intent(ACTION_UPDATED).putExtra(KEY_NAME, beacon.name))
    }

    fun notifyBeaconInRange(appContext: Context, beacon: ScpBeacon) {
        LocalBroadcastManager.getInstance(appContext)
            .sendBroadcast(Intent(ACTION_IN_RANGE).putExtra(KEY_NAME, beacon.name))
    }

    fun notifyBeaconOutOfRange(appContext: Context, beacon: ScpBeacon) {
        LocalBroadcastManager.getInstance(appContext)
            .sendBroadcast(Intent(ACTION_OUT_OF_RANGE).putExtra(KEY_NAME, beacon.name))
    }

    /**
     * The message is built here, on the sending side, with the sender's string resources, so
     * receivers get finished text.
     */
    fun notifyMissingBeacons(appContext: Context, beacons: java.util.HashMap<UserActivity, List<ScpBeacon>>) {
        LocalBroadcastManager.getInstance(appContext).sendBroadcast(
                Intent(ACTION_MISSING_BEACONS).putExtra(KEY_MSG,
                    buildMissingBeaconsMsg(appContext, beacons)))
    }

    fun notifyEmergencyButtonPressed(appContext: Context) {
        LocalBroadcastManager.getInstance(appContext)
            .sendBroadcast(Intent(ACTION_EMERGENCY_BUTTON_PRESSED))
    }

    /**
     * Builds one localized line per missing beacon across all activities, joined by newlines. A
     * null or empty map gives "". HashMap iteration order is unspecified, so the line order is not
     * fixed. Example: two beacons under one activity give "line1\nline2".
     */
    private fun buildMissingBeaconsMsg(context: Context, missingBeacons: java.util.HashMap<UserActivity, List<ScpBeacon>>?): String {
        if (missingBeacons == null) return ""

        val result = StringBuilder()
        missingBeacons.forEach { (activity, beacons) ->
            val activityName = activity.name
            beacons.forEach { beacon ->
                if (result.isNotEmpty()) {
                    result.append('\n')
                }
                // The long form, with last address and time, is used only when both are known: a
                // non-empty address and a positive timestamp. Otherwise only the name and activity
                // are given.
                if (!beacon.lastAddress.isNullOrEmpty() && beacon.lastTimeUpdated > 0) {
                    val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm")
                    // Date takes milliseconds since the epoch. SimpleDateFormat renders it in the
                    // default time zone and locale as year-month-day hour:minute.
                    val dateStr = dateFormat.format(Date(beacon.lastTimeUpdated))
                    result.append(context.getString(R.string.assets_missing,
                            beacon.name, activityName, beacon.lastAddress, dateStr))
                } else {
                    result.append(context.getString(R.string.assets_missing_short, beacon.name, activityName))
                }
            }
        }

        return result.toString()
    }

    /**
     * This is to abstract some events.
     */
    abstract class EventsReceiver : BroadcastReceiver() {
        /**
         * Converts a raw broadcast into one typed callback, so subclasses never handle Intents or
         * key strings.
         */
        override fun onReceive(context: Context, intent: Intent) {
            // The name is read for every action, even those that carry none. A missing extra
            // becomes "UNKNOWN".
            val name = intent.getStringExtra(KEY_NAME) ?: "UNKNOWN"
            // Actions outside the nine listed fall through silently.
            when (intent.action) {
                ACTION_MY_CAR_FOUND -> {
                    onMyCarFound()
                }
                ACTION_MY_CAR_LOST -> {
                    onMyCarLost()
                }
                ACTION_PAIRED -> {
                    onBeaconPaired(name)
                }
                ACTION_UNPAIRED -> {
                    onBeaconUnpaired(name)
                }
                ACTION_UPDATED -> {
                    onBeaconUpdated(name)
                }
                ACTION_IN_RANGE -> {
                    onBeaconInRange(name)
                }
                ACTION_OUT_OF_RANGE -> {
                    onBeaconOutOfRange(name)
                }
                ACTION_MISSING_BEACONS -> {
                    // A missing message becomes an empty string rather than null.
                    onMissingBeacons(intent.getStringExtra(KEY_MSG) ?: "")
                }
                ACTION_EMERGENCY_BUTTON_PRESSED -> {
                    onEmergencyButtonPressed()
                }
            }
        }

        /**
         * Callback when user found her/his car.
         */
        abstract fun onMyCarFound()

        /**
         * Callback when user lost her/his car.
         */
        abstract fun onMyCarLost()

        /**
         * Callback when a beacon was paired.
         */
        abstract fun onBeaconPaired(name: String)

        /**
         * Callback when a beacon was unpaired.
         */
        abstract fun onBeaconUnpaired(name: String)

        /**
         * Callback when a paired beacon was updated.
         */
        abstract fun onBeaconUpdated(name: String)

        /**
         * Callback when a paired beacon was found.
         */
        abstract fun onBeaconInRange(name: String)

        /**
         * Callback when a paired beacon was lost.
         */
        abstract fun onBeaconOutOfRange(name: String)

        /**
         * Callback when some beacon is missing for some activity.
         * @param msg contains a message describing the event.
         */
        abstract fun onMissingBeacons(msg: String)

        /**
         * Callback when emergency button pressed.
         */
        abstract fun onEmergencyButtonPressed()
    }
}
