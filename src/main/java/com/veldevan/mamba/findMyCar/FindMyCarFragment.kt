/*
 * Shows a parked vehicle's last reported position on a Google map next to the device's own
 * position, draws a walking route between them and fits the camera to both. The vehicle location
 * comes from the presenter and the loaded map from the map SDK; these arrive in either order, so
 * the vehicle is drawn only once both are present. The device marker comes from a location client
 * connection that is gated on the fine-location permission. Once both markers exist, one route
 * request runs, and its callbacks either draw the path or fit the camera to the two markers. The
 * buttons hand the vehicle position to an external maps app or to the AR screen.
 */
package com.veldevan.mamba.findMyCar

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.location.LocationServices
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
import com.veldevan.mamba.AbsFragment
import com.veldevan.mamba.MyApp
import com.veldevan.mamba.R
import com.veldevan.mamba.ar.ARActivity
import com.veldevan.mamba.findMyCar.map_utils.Route
import com.veldevan.mamba.findMyCar.map_utils.Routing
import com.veldevan.mamba.findMyCar.map_utils.RoutingListener
import com.veldevan.mamba.utils.HardwareUtil
import com.veldevan.mamba.utils.PermissionUtil
import com.veldevan.mamba.utils.Utils
import com.veldevan.mamba.utils.logAnalyticsEvent
import com.veldevan.portalapiclient.ServiceError
import com.veldevan.portalapiclient.models.UnitLocation

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Acts as its own map, location-client, routing and presenter-view callback target, so every
 * asynchronous result lands in the member fields below.
 */
class FindMyCarFragment : AbsFragment(), OnMapReadyCallback, FindMyCarContract.View,
    GoogleApiClient.ConnectionCallbacks,
    GoogleApiClient.OnConnectionFailedListener,
    RoutingListener {
    private var presenter: FindMyCarPresenter? = null
    private var googleApiClient: GoogleApiClient? = null
    private var googleMap: GoogleMap? = null
    /**
     * Set only by the map-loaded callback, not by onMapReady, so the vehicle is drawn only after
     * the map tiles have finished loading.
     */
    private var mapReady = false
    private var vehicleMarker: Marker? = null
    private var myLocationMarker: Marker? = null
    private var pathPolyline: Polyline? = null

    /**
     * Non-null while a route request is in flight; plotTripToVehicle will not start another until
     * a success or failure callback clears it.
     */
    private var routingAsyncTask: Routing? = null
    /**
     * Kept so that whichever of onLocationLoaded or the map-loaded callback arrives second can
     * still draw the vehicle.
     */
    private var unitLocation: UnitLocation? = null

    private var locateButton: ConstraintLayout? = null
    private var openArButton: ConstraintLayout? = null
    private var progress: ProgressBar? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_find_my_car, container, false)
        progress = view.findViewById(R.id.progress)
        locateButton = view.findViewById(R.id.locate_button)
        openArButton = view.findViewById(R.id.ar_button_root)
        // The locate button stays disabled until plotTripToVehicle finds both markers and enables
        // it.
        setControlsEnabled(false)
        // Built here, before the map is requested, so onMapReady and the permission handler have a
        // client to connect.
        setupLocationClient()
        val mapFragment = childFragmentManager.findFragmentById(R.id.map) as SupportMapFragment
        mapFragment.getMapAsync(this)

        presenter = FindMyCarPresenter()
        // Subscribing before the load call lets the presenter report loading status and the result
        // back to this view.
        presenter?.subscribe(this)
        presenter?.loadLastKnownLocation(context!!)
        return view
    }

    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?
    ) {
        super.onViewCreated(view, savedInstanceState)
        locateButton?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                logAnalyticsEvent("GO_THERE")
                if (vehicleMarker != null) {
                    // The coordinates go in the q parameter, e.g. "geo:0,0?q=52.1,4.3", so any app
                    // handling ACTION_VIEW is asked to search for that point; nothing happens
                    // while no vehicle marker exists.
                    val geoUri = "geo:0,0?q=" + vehicleMarker!!.position.latitude + "," + vehicleMarker!!.position.longitude
                    val mapIntent = Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse(geoUri)
                    )
                    activity!!.startActivity(mapIntent)
                }
            }

        })

        openArButton?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                logAnalyticsEvent("AUGMENTED_REALITY")
                openAugmentedRealityScreen()
            }
        })
    }

    /**
     * Cancels an in-flight route request and disconnects the location client along with
     * unsubscribing the presenter.
     */
    override fun onDestroy() {
        presenter?.unSubscribe()
        routingAsyncTask?.cancel(true)
        googleApiClient?.disconnect()
        super.onDestroy()
    }

    override val analyticsEvent: String get() {
        return "LOCATION"
    }

    override fun onMapReady(map: GoogleMap) {
        this.googleMap = map
        if (googleMap == null) {
            Toast.makeText(MyApp.context, R.string.toast_google_maps_not_available, Toast.LENGTH_LONG)
                .show()
            return
        }
        googleMap?.mapType = GoogleMap.MAP_TYPE_NORMAL
        googleMap?.uiSettings?.isZoomControlsEnabled = false
        googleMap?.uiSettings?.isCompassEnabled = false

        // Without permission the client is not connected here; onRequestPermissionsResult connects
        // it once the user grants access.
        if (ActivityCompat.checkSelfPermission(MyApp.context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            requestLocationPermission()
        } else googleApiClient?.connect()

        // If the presenter already delivered the vehicle location, it is drawn now; otherwise
        // onLocationLoaded draws it once it arrives.
        googleMap?.setOnMapLoadedCallback {
            mapReady = true
            if (unitLocation != null)
                showVehicleLocation()
        }
    }

    override fun isClosing(): Boolean {
        // With no activity attached, the view reports itself as closing.
        return activity?.isFinishing ?: true
    }

    override fun onLoadingStatusChange(inProgress: Boolean) {
        progress?.visibility = if (inProgress) View.VISIBLE else View.GONE
    }

    /**
     * A null location is stored as is, and showVehicleLocation then draws nothing because its let
     * block is skipped.
     */
    override fun onLocationLoaded(location: UnitLocation?) {
        unitLocation = location
        if (mapReady) {
            showVehicleLocation()
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        if (requestCode == PERMISSION_REQUEST_LOCATION) {
            // On denial the client is never connected, so no device marker or route appears and
            // the locate button stays disabled.
            if (!PermissionUtil.verifyPermissions(grantResults)) {
                setControlsEnabled(false)
            } else if (ActivityCompat.checkSelfPermission(
                    MyApp.context,
                    Manifest.permission.ACCESS_FINE_LOCATION
                ) == PackageManager.PERMISSION_GRANTED
            ) {
                googleApiClient?.connect()
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    /**
     * Permission is checked again on connect; if it is missing, the request is repeated and the
     * result handler reconnects.
     */
    override fun onConnected(connectionHint: Bundle?) {
        if (ActivityCompat.checkSelfPermission(MyApp.context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            requestLocationPermission()
        } else {
            val currentLocation = getCurrentLocation()
            // Runs only when a last known fix exists; the old device marker is removed first so
            // repeated connections do not stack markers, and the 0.5 anchor centres the icon on
            // the position.
            currentLocation?.apply {
                myLocationMarker?.remove()
                myLocationMarker = googleMap?.addMarker(
                    MarkerOptions()
                        .anchor(0.5f, 0.5f)
                        .position(currentLocation)
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_map_start_marker))
                )
                // Starts routing only if the vehicle marker also exists; otherwise
                // showVehicleLocation starts it later.
                plotTripToVehicle()
            }
        }
    }

    override fun onConnectionSuspended(cause: Int) {
        setControlsEnabled(false)
    }

    override fun onConnectionFailed(result: ConnectionResult) {
        setControlsEnabled(false)
    }


    /**
     * Clearing the task lets a later plotTripToVehicle retry, and the camera is fitted to the box
     * around the two markers, e.g. (52.0, 4.5) and (52.2, 4.3) give lat 52.0 to 52.2 and lng 4.3
     * to 4.5.
     */
    override fun onRoutingFailure() {
        progress?.visibility = View.GONE
        routingAsyncTask = null
        val bottomLatLong = myLocationMarker!!.position
        val topLatLong = vehicleMarker!!.position
        var minLat = if (bottomLatLong.latitude < topLatLong.latitude) bottomLatLong.latitude else topLatLong.latitude
        var maxLat = if (topLatLong.latitude > bottomLatLong.latitude) topLatLong.latitude else bottomLatLong.latitude
        var minLng = if (bottomLatLong.longitude < topLatLong.longitude) bottomLatLong.longitude else topLatLong.longitude
        var maxLng = if (topLatLong.longitude > bottomLatLong.longitude) topLatLong.longitude else bottomLatLong.longitude
        animateMapCamera(minLat, maxLat, minLng, maxLng)
    }

    override fun onRoutingStart() {
        progress?.visibility = View.VISIBLE
    }

    override fun onRoutingSuccess(route: Route?) {
        routingAsyncTask = null
        progress?.visibility = View.GONE
        // Nothing is drawn when the fragment is detached or the route is null; the progress bar is
        // hidden either way.
        if (activity != null && route != null) {
            val mapPath = PolylineOptions()
            mapPath.width(Utils.dpToPx(4).toFloat())
            mapPath.color(ContextCompat.getColor(MyApp.context, R.color.colorPrimary))
            GlobalScope.launch(Dispatchers.Main) {
                // The list runs from the device position through the route points to the vehicle,
                // and the polyline is drawn in that order.
                var pathBounds: MutableList<LatLng> = mutableListOf()
                pathBounds.add(myLocationMarker!!.position)
                pathBounds.addAll(route.points)
                pathBounds.add(vehicleMarker!!.position)
                var maxLat = 0.0
                var minLat = 0.0
                var maxLng = 0.0
                var minLng = 0.0
                // The loop runs on a background dispatcher; the polyline itself is added back on
                // the main thread after withContext returns.
                withContext(Dispatchers.Default) {
                    for (p in pathBounds) {
                        mapPath.add(p)
                        // The box is reset when the loop reaches the first route point, so only
                        // that point and the ones after it, including the vehicle position, shape
                        // the final camera bounds.
                        if (p == route.points[0]) {
                            minLat = p.latitude
                            minLng = p.longitude
                            maxLat = p.latitude
                            maxLng = p.longitude
                            continue
                        }
                        if (minLat > p.latitude) minLat = p.latitude
                        if (maxLat < p.latitude) maxLat = p.latitude
                        if (minLng > p.longitude) minLng = p.longitude
                        if (maxLng < p.longitude) maxLng = p.longitude
                    }
                }
                // The view can be gone by the time the background work ends; in that case neither
                // the path nor the camera change is applied.
                if (view == null) return@launch
                pathPolyline = googleMap?.addPolyline(mapPath)
                animateMapCamera(minLat, maxLat, minLng, maxLng)
            }
        }
    }

    /**
     * Fits the box with a padding that depends on its shape: a box taller than it is wide gets
     * (60dp + details panel height) / 2 pixels, e.g. (120 + 400) / 2 = 260 at density 2 with a
     * 400px panel, and a wider box gets only 20dp. The padding applies on all sides, and
     * measuredHeight reads 0 if the panel has not been measured yet.
     */
    private fun animateMapCamera(minLat: Double, maxLat: Double, minLng: Double, maxLng: Double) {
        // Padding around the bounds
        var marginTop = 0f

        val bounds = LatLngBounds(LatLng(minLat, minLng), LatLng(maxLat, maxLng))
        if (maxLat - minLat > maxLng - minLng) {
            marginTop += TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                60f,
                resources.displayMetrics
            )

            val detailsLayout = this.view!!.findViewById<ConstraintLayout>(R.id.details_layout)
            marginTop += detailsLayout.measuredHeight
            marginTop /= 2
        } else {
            marginTop += TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                20f,
                resources.displayMetrics
            )
        }

        // Vertical scroll applied once the bounds are shown, based on the details panel height
        var offset = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            10f,
            resources.displayMetrics
        )
        // Scroll distance is (10dp + panel height) / 2 pixels, e.g. (20 + 400) / 2 = 210 at
        // density 2.
        val p = this.view!!.findViewById<ConstraintLayout>(R.id.details_layout)
        offset += p.measuredHeight
        offset /= 2

        // The scroll is chained in onFinish so that it starts only after the bounds animation
        // completes; if that animation is cancelled, no scroll happens.
        googleMap?.animateCamera(
            CameraUpdateFactory.newLatLngBounds(bounds, marginTop.toInt()),
            object : GoogleMap.CancelableCallback {
                override fun onFinish() {
                    if (googleMap != null) {
                        googleMap?.animateCamera(CameraUpdateFactory.scrollBy(0f, offset))
                    }
                }

                override fun onCancel() {

                }

            }
        )
    }

    override fun onNetworkError(error: ServiceError) {}

    /**
     * Only the locate button is toggled; the AR button stays clickable throughout.
     */
    private fun setControlsEnabled(enabled: Boolean) {
        locateButton?.isEnabled = enabled
    }

    private fun setupLocationClient() {
        // The null check lets repeated calls reuse one client.
        if (googleApiClient == null) {
            googleApiClient = GoogleApiClient.Builder(MyApp.context)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build()
        }
    }

    /**
     * Returns null when there is no client, when it is not connected, when permission is missing
     * (a request is then issued), or when no last fix is available.
     */
    private fun getCurrentLocation(): LatLng? {
        var location: LatLng? = null
        if (googleApiClient != null) {
            if (googleApiClient!!.isConnected()) {
                if (ActivityCompat.checkSelfPermission(
                        MyApp.context,
                        Manifest.permission.ACCESS_FINE_LOCATION
                    ) != PackageManager.PERMISSION_GRANTED
                ) {
                    requestLocationPermission()
                } else {
                    val lastLocation = LocationServices.FusedLocationApi.getLastLocation(
                        this.googleApiClient!!
                    )
                    if (lastLocation != null) {
                        location = LatLng(lastLocation.getLatitude(), lastLocation.getLongitude())
                    }
                }
            }
        }
        return location
    }

    private companion object {
        /**
         * Matched in onRequestPermissionsResult; any other code is passed on to the superclass.
         */
        private const val PERMISSION_REQUEST_LOCATION = 1
    }

    private fun requestLocationPermission() {
        requestPermissions(
            arrayOf<String>(Manifest.permission.ACCESS_FINE_LOCATION),
            PERMISSION_REQUEST_LOCATION
        )
    }

    private fun showVehicleLocation() {
        // The location's position array is read as [longitude, latitude], e.g. [4.3, 52.1] becomes
        // LatLng(52.1, 4.3).
        GlobalScope.launch(Dispatchers.Main) {
            unitLocation?.let {
                view?.findViewById<TextView>(R.id.address_textView)?.apply {
                    text = it.location
                }
                val position = LatLng(it.position[1], it.position[0])
                vehicleMarker = googleMap?.addMarker(
                    MarkerOptions()
                        .position(position)
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_vehicle_location))
                        .title(it.location)
                )
                // Tapping the vehicle marker's info window opens the same AR screen as the AR
                // button.
                googleMap?.setOnInfoWindowClickListener {
                    openAugmentedRealityScreen()
                }
                plotTripToVehicle()
            }
        }
    }

    private fun openAugmentedRealityScreen() {
        // AR needs a gyroscope; without a vehicle location, a toast is shown instead of opening
        // the screen.
        if (HardwareUtil.isGyroscopeAvailable(context!!)) {
            (unitLocation)?.let {
                // The vehicle is passed as the single MY_CAR landmark, with an empty string when
                // it has no address text.
                val landmarks: ArrayList<LocationItem> = arrayListOf(
                    LocationItem(
                        it.unitId,
                        it.unitId,
                        LocationItem.Type.MY_CAR,
                        it.location ?: "",
                        it.localTimestamp,
                        it.position
                    )
                )
                if (landmarks.isNotEmpty()) {
                    context?.let { context ->
                        Handler().postDelayed(Runnable {
                            if (isAdded) startActivity(
                                ARActivity.getActivityIntent(context, it.unitId, landmarks)
                            )
                        }, 250)
                    }

                } else {
                    Toast.makeText(context, getString(R.string.no_items_to_navigate), Toast.LENGTH_SHORT).show()
                }
            } ?: Toast.makeText(context, getString(R.string.no_current_location_defined), Toast.LENGTH_SHORT).show()
        } else {
            Toast.makeText(context, getString(R.string.no_gyroscope), Toast.LENGTH_LONG).show()
        }
    }

    private fun plotTripToVehicle() {
        // This is called from both onConnected and showVehicleLocation, so whichever marker
        // appears last starts the route, and a pending request blocks duplicates.
        if (vehicleMarker != null && myLocationMarker != null && routingAsyncTask == null) {
            setControlsEnabled(true)
            routingAsyncTask = Routing(Routing.TravelMode.WALKING)
            routingAsyncTask!!.registerListener(this)
            // Routes from the device marker to the vehicle marker in walking mode, with this
            // fragment receiving the start, success and failure callbacks.
            routingAsyncTask!!.execute(myLocationMarker!!.position, vehicleMarker!!.position)
        }
    }
}
