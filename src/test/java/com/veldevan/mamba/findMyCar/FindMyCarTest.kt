/*
 * Checks find my car against PortalStubServer. tapAr opens the main screen, selects FIND_MY_CAR,
 * waits until the progress view is gone and taps the AR button. With gyroscope and rotation-vector
 * sensors added, ARActivity must open on the seeded address, register sensor listeners and react
 * to the locations fed to it. Without those sensors no activity starts and a toast shows. A third
 * test runs Routing in walking mode and waits for its listener.
 */
package com.veldevan.mamba.findMyCar

import android.Manifest
import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorManager
import android.location.Location
import android.view.View
import android.widget.TextView
import com.google.android.gms.maps.model.LatLng
import com.veldevan.mamba.AppHost
import com.veldevan.mamba.R
import com.veldevan.mamba.ScreenType
import com.veldevan.mamba.ar.ARActivity
import com.veldevan.mamba.dashboard.MainTabs
import com.veldevan.mamba.findMyCar.map_utils.Route
import com.veldevan.mamba.findMyCar.map_utils.Routing
import com.veldevan.mamba.findMyCar.map_utils.RoutingListener
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.ShadowToast

/** Find my car: the vehicle's last position from the stand-in, the walking route, the AR screen. */
@RunWith(RobolectricTestRunner::class)
class FindMyCarTest {

    companion object {
        @JvmStatic @BeforeClass
        fun androidVm() = MainTabs.androidVm()
    }

    /**
     * This is a getter, so each use fetches the SensorManager whose shadow holds the added sensors
     * and listeners.
     */
    private val sensors get() = AppHost.app.getSystemService(Context.SENSOR_SERVICE) as SensorManager

    @Before
    fun setUp() {
        MainTabs.startPortal()
        AppHost.registerServices()
        MainTabs.login()
        // Both permissions are granted before any screen opens.
        shadowOf(AppHost.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA)
    }

    /** Opens the tab and taps the AR button once the vehicle's position is loaded. */
    private fun tapAr() {
        val main = MainTabs.openMain()
        // the tab bar follows the remote configuration of the vehicle's unit type
        MainTabs.show(main, ScreenType.FIND_MY_CAR)
        // The tap waits for the progress view to become GONE; tapping earlier would act before the
        // vehicle's position is loaded.
        AppHost.idleUntil { main.findViewById<View>(R.id.progress).visibility == View.GONE }
        AppHost.tap(main.findViewById(R.id.ar_button_root))
    }

    @Test
    fun arScreenOpensOnTheVehiclesPositionAndFollowsThePhone() {
        // The sensors must be added before tapAr, since the second test shows that a tap without
        // them gives the no_gyroscope toast instead of an activity.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE))
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR))
        tapAr()
        val intent = MainTabs.startedIntent()!!
        assertEquals(ARActivity::class.java.name, intent.component!!.className)
        val ar = AppHost.launch(intent) as ARActivity
        // the end of the latest seeded trip
        assertEquals("12 rue des Lilas, Niort", ar.findViewById<TextView>(R.id.location_info_text).text.toString())
        // the compass follows the orientation sensors while the screen is shown
        assertTrue(shadowOf(sensors).listeners.isNotEmpty())

        // 1 km south of the vehicle: it lies to the north, more than 20 m away
        ar.onLocationChanged(Location("test").apply { latitude = 46.31; longitude = -0.464 })
        // The first fix is about 1 km south at latitude 46.31, with nearly the same longitude, so
        // the bearing to the vehicle must be within 1 degree of north and a distance must be
        // shown.
        assertTrue(Math.abs(ar.currentLocationBearingToTarget) < 1f)
        assertTrue(ar.findViewById<TextView>(R.id.distance_info_text).text.isNotEmpty())
        // This fix lies within a few metres of the vehicle, so the distance text must switch to
        // you_are_close.
        ar.onLocationChanged(Location("test").apply { latitude = 46.319; longitude = -0.4641 })
        assertEquals(AppHost.app.getString(R.string.you_are_close), ar.findViewById<TextView>(R.id.distance_info_text).text.toString())
    }

    @Test
    fun withoutGyroscopeTheCodesMessageShows() {
        tapAr()
        // startedIntent waits up to 5 s and returns null when nothing starts.
        assertNull(MainTabs.startedIntent())
        assertEquals(AppHost.app.getString(R.string.no_gyroscope), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun walkingRouteComesFromTheDirectionsEndpoint() {
        var route: Route? = null
        var failed = false
        // Routing runs with no screen open; the listener sets either route or failed, and the wait
        // ends on whichever comes first.
        Routing(Routing.TravelMode.WALKING).apply {
            registerListener(object : RoutingListener {
                override fun onRoutingStart() {}
                override fun onRoutingSuccess(found: Route?) { route = found }
                override fun onRoutingFailure() { failed = true }
            })
        }.execute(LatLng(46.3147, -0.458), LatLng(46.3237, -0.458))
        assertTrue(AppHost.idleUntil { route != null || failed })
        // If routing failed, route is null and the !! throws; the route's last point must match
        // the destination's latitude within 1e-4.
        assertTrue(route!!.points.size >= 2)
        assertEquals(46.3237, route!!.points.last().latitude, 1e-4)
    }
}
