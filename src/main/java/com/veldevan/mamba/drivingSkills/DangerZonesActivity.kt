/*
 * Reads the events from the intent, asks the map fragment for its map asynchronously, then puts a
 * marker at each event that has a position and, once the map has loaded, fits the camera to all
 * markers. With no positioned event it shows a short toast and leaves the map at its default view.
 */
package com.veldevan.mamba.drivingSkills

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.Toast

import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.MarkerOptions
import com.veldevan.mamba.AbsActivity
import com.veldevan.mamba.R
import com.veldevan.mamba.utils.EventType
import com.veldevan.mamba.utils.Utils
import com.veldevan.portalapiclient.models.Event

/**
 * Shows the positions of the given events on a map, one marker per event (icon by event kind).
 */
class DangerZonesActivity : AbsActivity(), OnMapReadyCallback {

    companion object {
        const val EVENTS_EXTRA_KEY = "EVENTS_EXTRA_KEY"

        /**
         * Event is passed as a parcelable list, so the activity works on its own copy.
         */
        fun showEvents(context: Context, events: ArrayList<Event>) {
            val intent = Intent(context, DangerZonesActivity::class.java)
            intent.putParcelableArrayListExtra(EVENTS_EXTRA_KEY, events)
            context.startActivity(intent)
        }
    }

    /**
     * Empty until onCreate reads the extra; a missing extra also leaves it empty.
     */
    internal var events: List<Event> = listOf()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_danger_zones)

        events = intent.getParcelableArrayListExtra<Event>(EVENTS_EXTRA_KEY) ?: listOf()

        (supportFragmentManager.findFragmentById(R.id.map) as? SupportMapFragment)?.getMapAsync(this)

        findViewById<Button>(R.id.close_button).setOnClickListener { finish() }
    }

    override fun onMapReady(map: GoogleMap) {
        map.mapType = GoogleMap.MAP_TYPE_NORMAL
        map.uiSettings.isZoomControlsEnabled = false

        // Positions are [longitude, latitude]; events without both values get no marker.
        val positions = events.mapNotNull { event ->
            val position = event.position
            // A position of [13.4, 52.5] becomes LatLng(52.5, 13.4).
            if (position == null || position.size < 2) null
            else Pair(event, LatLng(position[1], position[0]))
        }
        // Returning here also keeps bounds.build from throwing, as it does when no point was
        // included.
        if (positions.isEmpty()) {
            Toast.makeText(this, R.string.not_available, Toast.LENGTH_SHORT).show()
            return
        }

        val bounds = LatLngBounds.Builder()
        positions.forEach { (event, latLng) ->
            map.addMarker(
                MarkerOptions()
                    .anchor(0.5f, 0.5f)
                    .position(latLng)
                    .title(event.eventTypeDescription)
                    .icon(BitmapDescriptorFactory.fromResource(markerIcon(event.eventTypeId)))
            )
            bounds.include(latLng)
        }

        // 40 dp of padding keeps edge markers clear of the map border.
        val padding = Utils.dpToPx(40)
        // newLatLngBounds with padding needs the map laid out, so the camera moves only once the
        // map has loaded.
        map.setOnMapLoadedCallback {
            map.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds.build(), padding))
        }
    }

    /**
     * Any id outside the acceleration and braking kinds, unknown ones included, gets the cornering
     * icon.
     */
    private fun markerIcon(eventTypeId: Int): Int = when (eventTypeId) {
        EventType.ACCELERATION, EventType.ACCELERATION_BEHAVIOUR -> R.drawable.ic_marker_acceleration
        EventType.BRAKING, EventType.BRAKING_BEHAVIOUR -> R.drawable.ic_marker_breaking
        else -> R.drawable.ic_marker_cornering
    }
}
