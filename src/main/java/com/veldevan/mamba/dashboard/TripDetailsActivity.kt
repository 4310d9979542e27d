/*
 * Shows one trip passed in through the launching intent: a card with weekday, distance, duration,
 * counts of acceleration, braking and cornering events, and start and end times with places, plus
 * a map with the route, start and end markers and one marker per event. onCreate reads the trip,
 * requests the map asynchronously and fills the card. Once the map is ready and has loaded,
 * plotTripOnMap draws the recorded positions. A checkbox swaps the drawn route between the
 * recorded positions and points returned by GoogleRoadsApi.snapToRoads, and each swap clears the
 * map with removeTripFromMap before plotting again. Points are [longitude, latitude] arrays
 * throughout, so index 1 goes first into every LatLng.
 */
package com.veldevan.mamba.dashboard

import android.content.res.ColorStateList
import android.graphics.Typeface
import android.os.Bundle
import android.text.SpannableString
import android.text.style.StyleSpan
import android.util.DisplayMetrics
import android.util.TypedValue
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.core.widget.ImageViewCompat

import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.Polyline
import com.google.android.gms.maps.model.PolylineOptions
import com.veldevan.mamba.AbsActivity
import com.veldevan.mamba.MyApp
import com.veldevan.mamba.R
import com.veldevan.mamba.utils.GoogleRoadsApi
import com.veldevan.mamba.utils.Utils
import com.veldevan.mamba.utils.logAnalyticsEvent
import com.veldevan.portalapiclient.models.EventExceptionType.ACCELERATION
import com.veldevan.portalapiclient.models.EventExceptionType.BRAKING
import com.veldevan.portalapiclient.models.EventExceptionType.CORNERING
import com.veldevan.portalapiclient.models.Trip
import com.veldevan.portalapiclient.models.TripEvent

import java.text.SimpleDateFormat
import java.util.Locale

/**
 * The activity is its own map callback, so getMapAsync hands the map back to onMapReady on this
 * instance.
 */
class TripDetailsActivity : AbsActivity(), OnMapReadyCallback {
    companion object {
        /**
         * Extra under which the caller puts a parcelable Trip; onCreate reads it with
         * getParcelableExtra.
         */
        const val TRIP_EXTRA_KEY = "TRIP_EXTRA_KEY"
    }

    /**
     * Set in onMapReady and null before that.
     */
    internal var googleMap: GoogleMap? = null
    private var mapFragment: SupportMapFragment? = null
    private var startMarker: Marker? = null
    private var endMarker: Marker? = null
    /**
     * Event markers added by plotTripOnMap; removeTripFromMap empties this list after clearing the
     * map itself.
     */
    private var exceptionsMarkers = ArrayList<Marker?>()
    /**
     * Route drawn by the last plot; the snap checkbox sends its points to snapToRoads, so nothing
     * is refined while no polyline has been drawn.
     */
    internal var routePolyline: Polyline? = null
    /**
     * Null when the intent carries no trip; configureTripCard then fills nothing and the
     * map-loaded callback draws nothing.
     */
    internal var trip: Trip? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_trip_details)

        this.trip = intent.getParcelableExtra(TRIP_EXTRA_KEY)

        // getMapAsync returns at once; the map arrives later through onMapReady, which is where
        // drawing starts.
        this.mapFragment = supportFragmentManager.findFragmentById(com.macif.drivers.R.id.map) as SupportMapFragment
        this.mapFragment?.getMapAsync(this)

        findViewById<Button>(R.id.close_button).setOnClickListener {
            closeActivity()
        }

        // Checked: logs the event, cancels any pending snap request and sends the current polyline
        // points, converted to the roads library's LatLng type. Unchecked: cancels the request,
        // clears the map and redraws the recorded positions.
        findViewById<CheckBox>(R.id.cbx_snap_to_roads).setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                // analytics
                logAnalyticsEvent("REFINE_TRIP")

                // do on map
                this.routePolyline?.let { routePolyline ->
                    GoogleRoadsApi.cancel()
                    // The listener posts its results with runOnUiThread before it touches views or
                    // the map.
                    GoogleRoadsApi.snapToRoads(
                        routePolyline.points.map { latLng ->
                            com.google.maps.model.LatLng(latLng.latitude, latLng.longitude)
                        },
                        object : GoogleRoadsApi.Listener {
                            override fun onSnapToRoadsSuccess(snappedPoints: List<com.google.maps.model.LatLng>) {
                                runOnUiThread {
                                    // The box is checked again because the user may have unchecked
                                    // it while the request was running; a late snapped result is
                                    // then dropped and the recorded route stays.
                                    if (findViewById<CheckBox>(R.id.cbx_snap_to_roads).isChecked) {
                                        removeTripFromMap()
                                        plotTripOnMap(snappedPoints.map {
                                            // Snapped points go back into [lng, lat] arrays so
                                            // plotTripOnMap reads them like recorded positions;
                                            // event markers still come from the trip.
                                            arrayOf<Double?>(it.lng, it.lat)
                                        }, trip!!.exceptions)
                                    }
                                }
                            }

                            override fun onSnapToRoadsFailed(e: Throwable) {
                                runOnUiThread {
                                    // Shows the error's message, or its toString when there is no
                                    // message; the current route stays on the map.
                                    Toast.makeText(this@TripDetailsActivity, e?.message ?: e.toString(), Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    )
                }
            } else {
                // Any pending snap request is cancelled before the map is rebuilt from the
                // recorded positions.
                GoogleRoadsApi.cancel()
                removeTripFromMap()
                plotTripOnMap(trip!!.totalPositionsList, trip!!.exceptions)
            }
        }

        configureTripCard()
    }

    /**
     * Stores the map, turns off zoom controls and compass, and waits for the map-loaded callback
     * before plotting, so the card's measured height that plotTripOnMap reads is taken after that
     * point.
     */
    override fun onMapReady(map: GoogleMap) {
        this.googleMap = map
        //if map not loaded, return
        if (this.googleMap == null) {
            Toast.makeText(this, R.string.toast_google_maps_not_available, Toast.LENGTH_LONG).show()
            return
        }

        //apply settings to the map
        this.googleMap?.mapType = GoogleMap.MAP_TYPE_NORMAL
        this.googleMap?.uiSettings!!.isZoomControlsEnabled = false
        this.googleMap?.uiSettings!!.isCompassEnabled = false
        this.googleMap?.setOnMapLoadedCallback {
            if (trip != null) {
                //plot trip on map
                plotTripOnMap(trip!!.totalPositionsList, trip!!.exceptions)
            }
        }
    }

    override fun onBackPressed() {
        super.onBackPressed()
        closeActivity()
    }

    private fun closeActivity() {
        this.finish()
    }

    /**
     * Draws the route from [lng, lat] points while tracking their bounding box, adds start and end
     * markers when there are more than two points, adds one marker per typed event, then animates
     * the camera to fit the box into the screen area above the card and enables the snap checkbox.
     * The caller must clear the map first when replotting, or the old route and markers stay.
     */
    internal fun plotTripOnMap(points: List<Array<Double?>>, events: List<TripEvent>) {
        val options = PolylineOptions()
        options.width(Utils.dpToPx(4).toFloat())
        options.color(ContextCompat.getColor(this, R.color.colorPrimary))

        // The box starts at 0.0 and is seeded only when point 0 has both coordinates; e.g.
        // [[2.0,48.0],[2.5,47.5],[1.8,48.2]] gives minLng 1.8, maxLng 2.5, minLat 47.5, maxLat
        // 48.2.
        var minLng = 0.0
        var maxLng = 0.0
        var minLat = 0.0
        var maxLat = 0.0

        points.forEachIndexed { index, location ->
            if (location[0] != null && location[1] != null) {
                // LatLng takes latitude first, so index 1 comes before index 0; points with a null
                // coordinate are left out of both the line and the box.
                options.add(LatLng(location[1]!!, location[0]!!))

                if (index == 0) {
                    minLng = location[0]!!
                    minLat = location[1]!!

                    maxLat = minLat
                    maxLng = minLng
                } else {
                    if (minLng > location[0]!!) { minLng = location[0]!! }
                    if (maxLng < location[0]!!) { maxLng = location[0]!! }
                    if (minLat > location[1]!!) { minLat = location[1]!! }
                    if (maxLat < location[1]!!) { maxLat = location[1]!! }
                }
            }
        }

        // With two points or fewer there is no polyline and no start or end marker, but events and
        // the camera move still run. Start and end markers read the first and last points with !!,
        // so those points need both coordinates.
        if (points.size > 2) {
            //plot polyline
            routePolyline = googleMap?.addPolyline(options)

            // Marker titles fall back to the not-available string when the trip's place is null or
            // empty.
            val startLocation = if (!trip?.startLocation.isNullOrEmpty()) trip?.startLocation!! else MyApp.context.getString(
                R.string.not_available
            )
            val endLocation = if (!trip?.endLocation.isNullOrEmpty()) trip?.endLocation!! else MyApp.context.getString(
                R.string.not_available
            )

            //add start marker
            startMarker = googleMap?.addMarker(
                MarkerOptions()
                    .anchor(0.5f, 0.5f)
                    .title(startLocation)
                    .position(LatLng(points[0][1]!!, points[0][0]!!))
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_map_start_marker))
            )

            //add end marker
            endMarker = googleMap?.addMarker(
                MarkerOptions()
                    .position(LatLng(points[points.size - 1][1]!!, points[points.size - 1][0]!!))
                    .title(endLocation)
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_map_end_marker))
            )
        }

        // Only acceleration, braking and cornering events get a marker; other types are skipped.
        // An event's position is also [lng, lat] and needs both values.
        events.forEach { event ->
            var markerIcon: Int? = null

            if (event.type == ACCELERATION) {
                markerIcon = R.drawable.ic_marker_acceleration
            } else if (event.type == BRAKING) {
                markerIcon = (R.drawable.ic_marker_breaking)
            } else if (event.type == CORNERING) {
                markerIcon = (R.drawable.ic_marker_cornering)
            }

            if (markerIcon != null) {
                exceptionsMarkers.add(googleMap!!.addMarker(
                    MarkerOptions()
                        .anchor(0.5f, 0.5f)
                        .position(LatLng(event.position[1]!!, event.position[0]!!))
                        .icon(BitmapDescriptorFactory.fromResource(markerIcon))
                ))
            }
        }

        //calculate bounds
        val southWestCorner = LatLng(minLat, minLng)
        // A single point yields a box of zero size.
        val northEastCorner = LatLng(maxLat, maxLng)
        val latLngBounds = LatLngBounds(southWestCorner, northEastCorner)

        //--------------------------------zoom

        //margin
        var margin: Int
        // 30 dp turned into pixels for the bounds padding; at density 3.0 this is 90 px.
        val `val` = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            30f,
            resources.displayMetrics)
        margin = `val`.toInt()

        //screen height and width
        var screenWidth = 0
        var screenHeight = 0

        val metrics = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(metrics)

        screenHeight = metrics.heightPixels
        // Map height left above the card: with a 2000 px screen and a 600 px card this is 1400 px,
        // and y below becomes 1400 - 90 = 1310 at density 3.0.
        screenHeight -= findViewById<RelativeLayout>(R.id.trip_details_layout).measuredHeight.toFloat().toInt()

        var y = screenHeight.toFloat() - TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            30f,
            resources.displayMetrics
        );

        screenWidth = metrics.widthPixels

        // margins after scroll
        var uiEdgeInsets = findViewById<RelativeLayout>(R.id.trip_details_layout).measuredHeight / 2

        // The bounds are fitted into a screenWidth by y area. When that animation finishes, a
        // second one scrolls the camera by half the card's measured height, 300 px for a 600 px
        // card. If the first animation is cancelled, onCancel does nothing and the scroll does not
        // happen.
        googleMap?.animateCamera(
            CameraUpdateFactory.newLatLngBounds(latLngBounds, screenWidth, y.toInt(), margin),
            object : GoogleMap.CancelableCallback {
                override fun onCancel() {
                    // none
                }

                override fun onFinish() {
                    googleMap?.animateCamera(CameraUpdateFactory.scrollBy(0f, uiEdgeInsets.toFloat()))
                }
            }
        )

        // The snap checkbox is enabled here, after a plot has issued its camera move.
        findViewById<CheckBox>(R.id.cbx_snap_to_roads).isEnabled = true
    }

    /**
     * clear removes every polyline and marker from the map; the references kept here are then
     * dropped so none of them points at removed objects.
     */
    internal fun removeTripFromMap() {
        this.googleMap?.clear()

        // remove markers
        exceptionsMarkers.clear()

        // remove polyline
        this.routePolyline = null

        // remove markers
        this.endMarker = null
        this.startMarker = null
    }


    /**
     * Fills the card from the trip and does nothing when the trip is null.
     */
    private fun configureTripCard() {
        if (this.trip != null) {
            // "EEEE" gives the full weekday name in the default locale, used as the card title.
            val formatter = SimpleDateFormat("EEEE", Locale.getDefault())

            //title
            findViewById<TextView>(R.id.title_textView).text = formatter.format(trip!!.startLocalTimestamp.toDate())

            //distance
            findViewById<TextView>(R.id.distance_textView).text = trip!!.styledDistance()

            //trip duration
            findViewById<TextView>(R.id.time_textView).text = trip!!.styledDuration()

            // events
            var acceleration = 0
            var braking = 0
            var corner = 0

            // Event types other than braking, acceleration and cornering are not counted.
            this.trip!!.exceptions.forEach { e ->
                when {
                    e.type == BRAKING -> {
                        braking++
                    }
                    e.type == ACCELERATION -> {
                        acceleration++
                    }
                    e.type == CORNERING -> {
                        corner++
                    }
                }
            }

            // "%02d" pads to two digits: 3 shows as "03", 12 as "12".
            findViewById<TextView>(R.id.acceleration_value_textView).text = String.format("%02d", acceleration)
            findViewById<TextView>(R.id.breaking_value_textView).text = String.format("%02d", braking)
            findViewById<TextView>(R.id.corner_value_textView).text = String.format("%02d", corner)

            //acceleration
            if (acceleration > 0) {
                // A count above zero colours its value, icon tint and title banner_red, and zero
                // uses summary_item_grey; braking and cornering below follow the same rule.
                findViewById<TextView>(R.id.acceleration_value_textView).setTextColor(ContextCompat.getColor(MyApp.context, R.color.banner_red))
                ImageViewCompat.setImageTintList(
                    findViewById<ImageView>(R.id.acceleration_icon_imageView),
                    ColorStateList.valueOf(ContextCompat.getColor(this, R.color.banner_red))
                )
                findViewById<TextView>(R.id.acceleration_title_textView).setTextColor(ContextCompat.getColor(MyApp.context, R.color.banner_red))
            } else {
                findViewById<TextView>(R.id.acceleration_value_textView).setTextColor(ContextCompat.getColor(MyApp.context, R.color.summary_item_grey))
                ImageViewCompat.setImageTintList(
                    findViewById<ImageView>(R.id.acceleration_icon_imageView),
                    ColorStateList.valueOf(ContextCompat.getColor(this, R.color.summary_item_grey))
                )
                findViewById<TextView>(R.id.acceleration_title_textView).setTextColor(ContextCompat.getColor(MyApp.context, R.color.summary_item_grey))
            }

            //breaks
            if (braking > 0) {
                findViewById<TextView>(R.id.breaking_value_textView).setTextColor(ContextCompat.getColor(MyApp.context, R.color.banner_red))
                ImageViewCompat.setImageTintList(
                    findViewById<ImageView>(R.id.breaking_icon_imageView),
                    ColorStateList.valueOf(ContextCompat.getColor(this, R.color.banner_red))
                )
                findViewById<TextView>(R.id.breaking_title_textView).setTextColor(ContextCompat.getColor(MyApp.context, R.color.banner_red))
            } else {
                findViewById<TextView>(R.id.breaking_value_textView).setTextColor(ContextCompat.getColor(MyApp.context, R.color.summary_item_grey))
                ImageViewCompat.setImageTintList(
                    findViewById<ImageView>(R.id.breaking_icon_imageView),
                    ColorStateList.valueOf(ContextCompat.getColor(this, R.color.summary_item_grey))
                )
                findViewById<TextView>(R.id.breaking_title_textView).setTextColor(ContextCompat.getColor(MyApp.context, R.color.summary_item_grey))
            }

            //corner
            if (corner > 0) {
                findViewById<TextView>(R.id.corner_value_textView).setTextColor(ContextCompat.getColor(MyApp.context, R.color.banner_red))
                ImageViewCompat.setImageTintList(
                    findViewById<ImageView>(R.id.corner_icon_imageView),
                    ColorStateList.valueOf(ContextCompat.getColor(this, R.color.banner_red))
                )
                findViewById<TextView>(R.id.corner_title_textView).setTextColor(ContextCompat.getColor(MyApp.context, R.color.banner_red))
            } else {
                findViewById<TextView>(R.id.corner_value_textView).setTextColor(ContextCompat.getColor(MyApp.context, R.color.summary_item_grey))
                ImageViewCompat.setImageTintList(
                    findViewById<ImageView>(R.id.corner_icon_imageView),
                    ColorStateList.valueOf(ContextCompat.getColor(this, R.color.summary_item_grey))
                )
                findViewById<TextView>(R.id.corner_title_textView).setTextColor(ContextCompat.getColor(MyApp.context, R.color.summary_item_grey))
            }

            // "H'h'mm" prints the hour without padding, a literal h and two-digit minutes: 9:05
            // becomes "9h05" and 14:30 becomes "14h30".
            val formatter2 = SimpleDateFormat("H'h'mm", Locale.getDefault())

            //start location
            val startLocationText = formatter2.format(trip!!.startLocalTimestamp.toDate()) + " - "
            // A null or empty place falls back to the not-available string, so the line always has
            // text after the time.
            val fullStartLocationText = startLocationText + (if (!trip!!.startLocation.isNullOrEmpty()) trip!!.startLocation else MyApp.context.getString(
                R.string.not_available
            ))
            val spannableStartLocationText = SpannableString(fullStartLocationText)
            // The bold span starts after the "time - " prefix, so only the place is bold: in "9h05
            // - Home" it runs from index 7 to the end.
            spannableStartLocationText.setSpan(
                StyleSpan(Typeface.BOLD),
                startLocationText.length,
                spannableStartLocationText.length,
                0
            )

            //end location
            val endLocationText = formatter2.format(trip!!.endLocalTimestamp.toDate()) + " - "
            val fullEndLocationText = endLocationText + (if (!trip!!.endLocation.isNullOrEmpty()) trip!!.endLocation else MyApp.context.getString(
                R.string.not_available
            ))
            val spannableEndLocationText = SpannableString(fullEndLocationText)
            // Same layout for the end line: end time, separator, then the end place in bold.
            spannableEndLocationText.setSpan(
                StyleSpan(Typeface.BOLD),
                endLocationText.length,
                spannableEndLocationText.length,
                0
            )

            findViewById<TextView>(R.id.start_textView).text = spannableStartLocationText
            findViewById<TextView>(R.id.end_textView).text = spannableEndLocationText
        }
    }

    /**
     * Event name this screen supplies through the analyticsEvent property it overrides.
     */
    override val analyticsEvent: String
        get() = "TRIP_DETAILS"

}
