/*
 * Shows a screen that guides the user toward one selected location item. A camera preview sits
 * under a translucent OpenGL compass overlay, with distance text and optional spoken directions.
 * Items arrive through the intent built by getActivityIntent, and a popup list lets the user
 * switch the target. Each onStart checks permissions and then starts the camera and a Google Play
 * services location client, and each onStop takes both down again. Every location fix goes through
 * updateCurrentLocation into updateUI, which stores the bearing and distance that the compass
 * renderer and the repeating voice runnable read.
 */
package com.veldevan.mamba.ar

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.PixelFormat
import android.graphics.Point
import android.hardware.Camera
import android.hardware.SensorManager
import android.location.Location
import android.opengl.GLSurfaceView
import android.os.Bundle
import android.os.Handler
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.ListView
import android.widget.PopupWindow
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.location.LocationListener
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.veldevan.lizy.LizyManager
import com.veldevan.lizy.VoiceManagerPlaybackListener
import com.veldevan.lizy.VoiceMessageGroup
import com.veldevan.lizy.VoiceMessagesManager
import com.veldevan.mamba.R
import com.veldevan.mamba.ar.compass.CompassRenderer
import com.veldevan.mamba.ar.representation.GyroscopeAndRotationSensorProvider
import com.veldevan.mamba.ar.representation.SensorProvider
import com.veldevan.mamba.findMyCar.LocationItem
import com.veldevan.mamba.utils.PrefUtil

import timber.log.Timber

import java.util.concurrent.TimeUnit

class ARActivity : AppCompatActivity(), GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener {
    private var cameraContainer: ViewGroup? = null
    /**
     * Created on first use, so the preview view exists only once a camera path or releaseCamera
     * touches it; the same instance is removed and re-added to cameraContainer each time the
     * preview restarts.
     */
    private val arCamera: ARCamera by lazy { ARCamera(this) }
    private var glSurfaceView: GLSurfaceView? = null

    private lateinit var compassRenderer: CompassRenderer

    /**
     * Public getter, private setter; assigned in onCreate and started and stopped with onResume
     * and onPause, so reads before onCreate throw.
     */
    lateinit var orientationProvider: SensorProvider
        private set

    private var itemSelectionButton: TextView? = null
    private var distanceInfoTextView: TextView? = null
    private var locationInfoTextView: TextView? = null
    private var infoButton: View? = null
    private var upButton: View? = null
    private var volumeButton: VolumeButton? = null

    /**
     * Coordinates of the current target in the order [longitude, latitude], as read by updateUI
     * (index 1 becomes latitude, index 0 longitude).
     */
    private var selectedItemPosition: DoubleArray? = null

    private var locationItemsList: ArrayList<LocationItem>? = null

    /**
     * Kept so a target chosen in the popup can be measured at once without waiting for the next
     * fix.
     */
    private var lastKnownLocation: Location? = null

    /**
     * Asks for high-accuracy fixes about once a second, and only after the device has moved at
     * least 1 m.
     */
    private val locationRequest = LocationRequest()
            .setInterval(TimeUnit.SECONDS.toMillis(1))
            .setFastestInterval(TimeUnit.SECONDS.toMillis(1))
            .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
            .setSmallestDisplacement(1f)

    private var googleApiLocationClient: GoogleApiClient? = null

    private var camera: Camera? = null

    /**
     * Both values stay 0 until the first fix reaches updateUI; startVoiceMessages treats 0 as "no
     * fix yet" and does not start.
     */
    var currentLocationBearingToTarget: Float = 0f
    var currentLocationDistanceToTarget: Float = 0f
    /**
     * True only between onResume and onPause; the voice runnable checks it before posting its next
     * run.
     */
    var activityActive = false
    /**
     * The no-argument Handler binds to the looper of the thread that builds the activity, so voice
     * runs are posted to the main thread.
     */
    val voiceMessagesHandler = Handler()
    private var voiceMessagesStarted = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ar)

        cameraContainer = findViewById<ViewGroup>(R.id.camera_container)
        glSurfaceView = findViewById<GLSurfaceView>(R.id.compass_overlay)
        itemSelectionButton = findViewById<TextView>(R.id.ar_item_selection_button)
        distanceInfoTextView = findViewById<TextView>(R.id.distance_info_text)
        locationInfoTextView = findViewById<TextView>(R.id.location_info_text)
        infoButton = findViewById(R.id.info_button)
        infoButton?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                setupInfoText()
            }
        })

        volumeButton = findViewById<VolumeButton>(R.id.volume_button)

        upButton = findViewById(R.id.up_button)
        upButton?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                onBackPressed()
            }
        })

        setupVolumeButton()

        // The selected id picks the target; when no item has that id the first item of the list is
        // used instead.
        val intent = intent
        if (intent != null) {
            val selectedItemId = intent.getStringExtra(EXTRA_SELECTED_LOCATION_ITEM_ID)
            locationItemsList = intent.getParcelableArrayListExtra<LocationItem>(EXTRA_LOCATION_ITEMS)
                    ?: ArrayList<LocationItem>()
            val selectedItem = locationItemsList?.find { it.id == selectedItemId }
                    ?: locationItemsList!![0]
            itemSelectionButton?.text = selectedItem.itemName
            // The picker button is shown only when there is more than one item to choose from.
            itemSelectionButton?.visibility = if (locationItemsList?.size ?: 0 > 1)
                View.VISIBLE
            else
                View.GONE
            locationInfoTextView?.text = selectedItem.address
            selectedItemPosition = selectedItem.position
        }

        // The popup is anchored to the window's content view, not to the button itself.
        itemSelectionButton?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                this@ARActivity.onShowPopup(this@ARActivity.findViewById(Window.ID_ANDROID_CONTENT))
            }
        })

        val sensorManager = getSystemService(Context.SENSOR_SERVICE) as SensorManager
        orientationProvider = GyroscopeAndRotationSensorProvider(sensorManager)

        compassRenderer = CompassRenderer(this, orientationProvider)
        // An 8-bit RGBA config with a 16-bit depth buffer, a translucent surface and on-top Z
        // order let the compass draw over the camera preview behind it.
        glSurfaceView?.setEGLConfigChooser(8, 8, 8, 8, 16, 0)
        glSurfaceView?.holder?.setFormat(PixelFormat.TRANSLUCENT)
        glSurfaceView?.setZOrderOnTop(true)
        glSurfaceView?.setRenderer(compassRenderer)
    }

    override fun onStart() {
        super.onStart()
        // Runs on every start because onStop releases the camera and disconnects the location
        // client, so both must be set up again each time the screen becomes visible.
        checkPermissions()
    }

    override fun onResume() {
        super.onResume()
        activityActive = true
        orientationProvider.start()
        glSurfaceView?.onResume()
        // Returns at once until a fix has set distance and bearing; updateCurrentLocation calls it
        // again after each fix.
        startVoiceMessages()
    }

    override fun onPause() {
        super.onPause()
        activityActive = false
        orientationProvider.stop()
        glSurfaceView?.onPause()
        // Clears the started flag so onResume can start the voice chain again.
        stopVoiceMessages()
    }

    override fun onStop() {
        super.onStop()
        releaseCamera()
        disconnectGoogleLocationApiClient()
    }

    /**
     * Permissions and results are read pair by pair by index; a granted camera or fine-location
     * permission starts its service, and any other permission in the array is passed to the
     * superclass.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        when (requestCode) {
            PERMISSION_REQUEST_INITIAL -> {
                for (i in 0..(permissions.count() - 1)) {
                    val result = grantResults[i]
                    val permission = permissions[i]
                    when (permission) {
                        Manifest.permission.CAMERA -> if (result == PackageManager.PERMISSION_GRANTED) {
                            initCameraPreview()
                        }

                        Manifest.permission.ACCESS_FINE_LOCATION -> if (result == PackageManager.PERMISSION_GRANTED) {
                            initLocationService()
                        }

                        else -> super.onRequestPermissionsResult(requestCode, permissions, grantResults)
                    }
                }
            }
        }
    }

    /**
     * Each permission already granted starts its service right away; the missing ones are
     * requested together in one dialog, and their results arrive in onRequestPermissionsResult.
     */
    private fun checkPermissions() {
        val permissionsList = ArrayList<String>()

        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            permissionsList.add(Manifest.permission.ACCESS_FINE_LOCATION)
        } else {
            initLocationService()
        }

        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            permissionsList.add(Manifest.permission.CAMERA)
        } else {
            initCameraPreview()
        }

        if (!permissionsList.isEmpty()) {
            ActivityCompat.requestPermissions(this, permissionsList.toTypedArray(), PERMISSION_REQUEST_INITIAL)
        }
    }

    override fun onConnected(bundle: Bundle?) {
        Timber.d("LocationClient Connected")
        // Location updates can only be requested once the client is connected, so they start from
        // this callback.
        startLocationUpdates()
    }

    override fun onConnectionSuspended(i: Int) {
        Timber.w("Connection to Location Service suspended")
    }

    override fun onConnectionFailed(connectionResult: ConnectionResult) {
        Timber.w("Connection to Location Service failed")
    }

    override fun onLocationChanged(location: Location) {
        updateCurrentLocation(location)
    }

    private fun initLocationService() {
        buildGoogleLocationApiClient()
        connectGoogleLocationApiClient()
    }

    /**
     * Returns early when a client is already connected; otherwise any existing client, even one
     * still connecting, is replaced by a new one.
     */
    @Synchronized
    private fun buildGoogleLocationApiClient() {
        Timber.d("Building GoogleApiClient")

        if (googleApiLocationClient != null && googleApiLocationClient!!.isConnected) {
            return
        }

        googleApiLocationClient = GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build()
    }

    private fun connectGoogleLocationApiClient() {
        // Skipped while connected or connecting, so repeated calls from onStart do not start a
        // second connection.
        if (googleApiLocationClient != null && !googleApiLocationClient!!.isConnected && !googleApiLocationClient!!.isConnecting) {
            googleApiLocationClient?.connect()
        }
    }

    private fun disconnectGoogleLocationApiClient() {
        // stopLocationUpdates relies on this null check, since it dereferences the client with !!.
        if (googleApiLocationClient != null && (googleApiLocationClient!!.isConnected || googleApiLocationClient!!.isConnecting)) {
            stopLocationUpdates()
            googleApiLocationClient?.disconnect()
        }
    }

    private fun startLocationUpdates() {
        // Does nothing without fine-location permission; when the client is not connected yet, it
        // asks it to connect, and onConnected calls back here.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            if (googleApiLocationClient != null && googleApiLocationClient!!.isConnected) {
                // Permissions have been verified
                Timber.i("Location Updates started")

                // The cached last fix is applied first so distance and compass show a value before
                // the first live update arrives.
                val lastLocation = LocationServices.FusedLocationApi.getLastLocation(googleApiLocationClient!!)
                if (lastLocation != null) {
                    updateCurrentLocation(lastLocation)
                }

                LocationServices.FusedLocationApi.requestLocationUpdates(googleApiLocationClient!!, locationRequest, this)
            } else {
                Timber.w("Failed to start Location updates")
                if (googleApiLocationClient != null && !googleApiLocationClient!!.isConnecting) {
                    googleApiLocationClient?.connect()
                }
            }
        }
    }

    private fun stopLocationUpdates() {
        if (googleApiLocationClient!!.isConnected) {
            Timber.i("Location Updates stopped")
            LocationServices.FusedLocationApi.removeLocationUpdates(googleApiLocationClient!!, this)
        }
    }

    private fun initCameraPreview() {
        // Clears any previous camera and container content first, so calling this more than once
        // leaves one preview view.
        releaseCamera()
        arCamera.setKeepScreenOn(true)
        cameraContainer?.removeAllViews()
        cameraContainer?.addView(arCamera)

        initCamera()
    }

    private fun initCamera() {
        if (Camera.getNumberOfCameras() > 0) {
            // The no-argument Camera.open returns the first back-facing camera, or null when there
            // is none.
            camera = Camera.open()

            // update AR controller with new camera
            arCamera.setCamera(camera)
        }
    }

    private fun releaseCamera() {
        // update AR controller
        arCamera.setCamera(null)
        // Removing the preview view here pairs with addView in initCameraPreview.
        cameraContainer?.removeAllViews()

        // release camera
        camera = null
    }

    private fun updateCurrentLocation(location: Location) {
        lastKnownLocation = location
        updateUI(location)
        startVoiceMessages()
    }

    private fun updateUI(location: Location) {
        // An empty selectedItemPosition falls back to latitude and longitude 0.0.
        val targetLocation = Location("ARActivity")
        targetLocation.latitude = selectedItemPosition?.get(1) ?: 0.0
        targetLocation.longitude = selectedItemPosition?.get(0) ?: 0.0

        // bearingTo gives degrees east of true north in the range -180 to 180.
        currentLocationBearingToTarget = location.bearingTo(targetLocation)
        // Adding 360 makes the angle positive: a bearing of -90 gives 270, so values lie between
        // 180 and 540.
        compassRenderer.objectAngle = currentLocationBearingToTarget + 360;

        currentLocationDistanceToTarget = location.distanceTo(targetLocation)
        // Beyond 20 m the exact distance is shown with the arrow on; within 20 m the screen shows
        // the "you are close" text and hides the arrow.
        if (currentLocationDistanceToTarget > YOU_ARE_CLOSE_DISTANCE_METERS) {
            distanceInfoTextView?.text = getFormattedDistanceText(currentLocationDistanceToTarget)
            compassRenderer.directionArrowEnabled = true
        } else {
            distanceInfoTextView?.text = getString(R.string.you_are_close)
            compassRenderer.directionArrowEnabled = false
        }
    }

    /**
     * Swaps the two info lines: whichever of distance and address is visible now is hidden, and
     * the other is shown.
     */
    private fun setupInfoText() {
        val isDistanceInfoVisible = distanceInfoTextView?.visibility == View.VISIBLE
        distanceInfoTextView?.visibility = if (isDistanceInfoVisible) View.GONE else View.VISIBLE
        locationInfoTextView?.visibility = if (isDistanceInfoVisible) View.VISIBLE else View.GONE
    }

    private fun onShowPopup(v: View) {
        val inflater = this.getSystemService(LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val popup = inflater.inflate(R.layout.ar_popup, null, false)
        val commentsListView = popup.findViewById<ListView>(R.id.commentsListView)

        val size = Point()
        val windowManager = this.windowManager
        windowManager.defaultDisplay.getSize(size)

        val popupMarginTop = this.resources.getDimensionPixelSize(R.dimen.popup_margin_top)
        val popupItemHeight = this.resources.getDimensionPixelSize(R.dimen.popup_list_item_height)
        val listMarginTop = this.resources.getDimensionPixelSize(R.dimen.popup_list_margin_top)
        val listMarginBottom = this.resources.getDimensionPixelSize(R.dimen.popup_list_margin_bottom)

        // Initialize a new instance of popup window
        val popWindow = PopupWindow(
                popup,
                size.x / 2,  // Width of popup window
                popupItemHeight * Math.min(4, locationItemsList!!.size) + listMarginTop + listMarginBottom * 4,// Height of popup window
                true
        )

        // Choosing an item replaces the target and, when a fix is known, recomputes bearing,
        // distance and arrow at once.
        val listener = object : PopupItemClickListener {
            override fun onItemClicked(locationItem: LocationItem) {
                selectedItemPosition = locationItem.position
                itemSelectionButton?.text = locationItem.itemName
                locationInfoTextView?.text = locationItem.address
                lastKnownLocation?.let {
                    updateUI(it)
                }

                popWindow.dismiss()
            }
        }

        if (commentsListView != null) {
            val popupAdapter = PopupItemsListAdapter(listener)
            popupAdapter.setData(locationItemsList!!)
            commentsListView.adapter = popupAdapter
        }

        popWindow.setBackgroundDrawable(this.resources.getDrawable(R.drawable.ar_popup_bg))
        popWindow.isOutsideTouchable = true
        popWindow.animationStyle = R.style.PopupAnimation
        // The button icon points up while the popup is open and is set back to pointing down when
        // it is dismissed in any way.
        popWindow.setOnDismissListener {
            itemSelectionButton?.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_arrow_drop_down_white_36dp, 0, 0, 0)
        }
        // Finally, show the popup window on app
        popWindow.showAtLocation(v, Gravity.TOP, 0, popupMarginTop)

        itemSelectionButton?.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_arrow_drop_up_white_36dp, 0, 0, 0)
    }

    /**
     * Both preference flags are written as false and the button is hidden before the values are
     * read back, so the state below is chosen from the values just stored.
     */
    private fun setupVolumeButton() {
        PrefUtil.setBoolean("SpeechToTextEnabled", false)
        PrefUtil.setBoolean(VoiceMessageGroup.FIND_MY_CAR.preferenceKey, false)
        volumeButton?.visibility = View.INVISIBLE
        val enabled: Boolean = PrefUtil.getBoolean("SpeechToTextEnabled", true)
        val voiceMessagesEnabled: Boolean = VoiceMessagesManager.isVoiceMessagesGroupEnabled(this, VoiceMessageGroup.FIND_MY_CAR)
        volumeButton?.state = (when {
            !enabled -> VolumeButton.State.DISABLED
            voiceMessagesEnabled -> VolumeButton.State.VOLUME_ON
            else -> VolumeButton.State.VOLUME_OFF
        })
        volumeButton?.clickListener = (object : VolumeButton.OnVoiceButtonClickListener {
            override fun onClicked(newState: VolumeButton.State) {
                // Turning voice off also stops any message already playing; turning it on persists
                // the group flag after the chain starts.
                when (newState) {
                    VolumeButton.State.VOLUME_ON -> {
                        startVoiceMessages()
                        PrefUtil.setBoolean(VoiceMessageGroup.FIND_MY_CAR.preferenceKey, true)
                    }
                    VolumeButton.State.VOLUME_OFF -> {
                        stopVoiceMessages()
                        LizyManager.getInstance(this@ARActivity).stopPlayback()
                        PrefUtil.setBoolean(VoiceMessageGroup.FIND_MY_CAR.preferenceKey, false)
                    }
                    VolumeButton.State.DISABLED -> Toast.makeText(this@ARActivity, getString(R.string.voice_control_disabled), Toast.LENGTH_SHORT).show()
                }

            }
        })
    }

    private fun startVoiceMessages() {
        // Only one chain of voice runs is allowed at a time; distance or bearing still at 0 means
        // no fix has arrived.
        if (voiceMessagesStarted || currentLocationDistanceToTarget == 0f || currentLocationBearingToTarget == 0f) {
            return
        }
        voiceMessagesStarted = true
        // A delay of 0 posts the first run to the handler's queue rather than running it inline.
        voiceMessagesHandler.postDelayed(voiceMessagesRunnable, 0)
    }

    private fun stopVoiceMessages() {
        voiceMessagesHandler.removeCallbacks(voiceMessagesRunnable)
        voiceMessagesStarted = false
    }

    private val voiceMessagesRunnable = object : Runnable {
        override fun run() {
            // Within the close distance this run speaks nothing and never calls repeat, so the
            // chain ends here and voiceMessagesStarted is cleared so a later fix can start it
            // again.
            if (currentLocationDistanceToTarget > YOU_ARE_CLOSE_DISTANCE_METERS) {
                val orientationAngle: FloatArray = FloatArray(3)
                orientationProvider.getEulerAngles(orientationAngle);

                // Adds the negated first Euler angle (in radians, turned into degrees) to the
                // bearing and wraps it to 0..360; for a bearing of 45 and an angle of 0.5 rad, 45
                // - 28.65 + 360 = 376.35, which gives 16.
                val directionToTarget = (currentLocationBearingToTarget + Math.toDegrees(-orientationAngle[0].toDouble()).toFloat() + 360) % 360
                LizyManager.getInstance(this@ARActivity).speakNavigationMessage(
                        directionToTarget.toInt(),
                        getFormattedDistanceTextForVoice(currentLocationDistanceToTarget),
                        object : VoiceManagerPlaybackListener {
                            override fun playbackUpdate(currentPosition: Int, duration: Int) {
                            }

                            // The next message is scheduled only after playback finishes, so
                            // messages never overlap and are spaced by the playback length plus
                            // the interval.
                            override fun playbackCompleted() {
                                repeat()
                            }
                        }
                )
            } else {
                voiceMessagesStarted = false
            }
        }

        private fun repeat() {
            // After onPause no further run is posted, even when playback finishes late.
            if (activityActive) {
                voiceMessagesHandler.postDelayed(this, VOICE_MESSAGES_UPDATE_INTERVAL)
            }
        }
    }

    /**
     * Lets the popup list adapter send the chosen item back to the activity.
     */
    interface PopupItemClickListener {
        fun onItemClicked(locationItem: LocationItem)
    }

    companion object {
        private val PERMISSION_REQUEST_INITIAL = 3

        private val EXTRA_SELECTED_LOCATION_ITEM_ID = "EXTRA_LOCATION_ITEM_ID"
        private val EXTRA_LOCATION_ITEMS = "EXTRA_LOCATION_ITEMS"

        /**
         * Pause between the end of one spoken message and the start of the next.
         */
        val VOICE_MESSAGES_UPDATE_INTERVAL = TimeUnit.SECONDS.toMillis(20)
        /**
         * Compared against a distance in meters; within it, the arrow and voice messages stop.
         */
        val YOU_ARE_CLOSE_DISTANCE_METERS = 20

        /**
         * Builds the intent whose two extras onCreate reads; the list should not be empty, since
         * onCreate falls back to its first item.
         */
        fun getActivityIntent(ctx: Context, locationsItemId: String, locationItemsList: ArrayList<LocationItem>): Intent {
            val intent = Intent(ctx, ARActivity::class.java)
            intent.putExtra(EXTRA_SELECTED_LOCATION_ITEM_ID, locationsItemId)
            intent.putParcelableArrayListExtra(EXTRA_LOCATION_ITEMS, locationItemsList)
            return intent
        }

        /**
         * Meters are split into whole kilometers and rounded leftover meters: 1534.6 gives "1 km
         * 535 m", while 850.4 gives "850 m".
         */
        private fun getFormattedDistanceText(distanceMeters: Float): String {
            val kilometers = (distanceMeters / 1000).toInt()
            if (kilometers > 0) {
                return "$kilometers km ${Math.round(distanceMeters % 1000)} m"
            } else {
                return "${Math.round(distanceMeters)} m"
            }
        }

        /**
         * Gives one decimal place of kilometers, cut down rather than rounded: 1534.6 gives "1.5
         * km" because 534 / 100 is 5, and anything under 1000 m is rounded to whole meters.
         */
        public fun getFormattedDistanceTextForVoice(distanceMeters: Float): String {
            val kilometers = (distanceMeters / 1000).toInt()
            if (kilometers > 0) {
                return "$kilometers.${(distanceMeters % 1000).toInt() / 100} km"
            } else {
                return "${Math.round(distanceMeters)} m"
            }
        }
    }
}
