package com.veldevan.mamba

import android.app.Activity
import android.app.Application
import android.content.ComponentName
import android.content.ContentProvider
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.FirebaseApp
import com.veldevan.ibeacons.BLEBeaconManager
import com.veldevan.ibeacons.SCPBeaconManager
import com.veldevan.ibeacons.db.IBDatabaseHelper
import com.veldevan.ibeacons.scpBluetoothScanner.SCPBluetoothScannerManager
import com.veldevan.ibeacons.interaction.iBFrameworkService
import com.veldevan.lizy.interaction.LizyFrameworkService
import com.veldevan.log.interaction.LogFrameworkService
import com.veldevan.mhub.interaction.SDFrameworkService
import com.veldevan.portalapiclient.interaction.CCFrameworkService
import com.veldevan.portalstub.PortalStubServer
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * The host's part of a run under Robolectric, as Android would do it: the portal stand-in on this machine
 * (the port the settings name), the app's own bound services reachable through bindService, the main looper
 * idled while requests complete, and started activities launched.
 */
object AppHost {

    private var portal: PortalStubServer? = null

    val app: Application
        get() = ApplicationProvider.getApplicationContext()

    /** Starts the portal stand-in once per JVM, seeded anew for each call. */
    fun startPortal(): PortalStubServer {
        portal?.stop()
        return PortalStubServer(PortalStubServer.DEFAULT_PORT).start().also { portal = it }
    }

    /** Robolectric hands a bound service a null binder unless told otherwise: hand it the real service's. */
    fun registerServices() {
        for (service in listOf(CCFrameworkService::class.java, iBFrameworkService::class.java,
                LizyFrameworkService::class.java, SDFrameworkService::class.java, LogFrameworkService::class.java)) {
            val intent = Intent(app, service)
            val binder = Robolectric.buildService(service, intent).create().get().onBind(intent)
            // keyed by the intent (component only, as the helpers bind): one binder per service
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, ComponentName(app, service), binder)
        }
    }

    /** Runs the main looper (and its clock) until [done] holds or [timeoutMs] of real time pass. */
    fun idleUntil(timeoutMs: Long = 10_000, done: () -> Boolean = { false }): Boolean {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            if (done()) return true
            Thread.sleep(20)
        }
        return done()
    }

    /** The next activity the app started, if any, launched (created, started, resumed) as Android would. */
    fun nextActivity(timeoutMs: Long = 10_000): Activity? {
        var intent: Intent? = null
        idleUntil(timeoutMs) { shadowOf(app).nextStartedActivity?.also { intent = it } != null }
        return intent?.let { launch(it) }
    }

    fun launch(intent: Intent): Activity {
        val name = intent.component!!.className
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(name) as Class<Activity>
        return Robolectric.buildActivity(type, intent).setup().get().also { idleUntil(300) }
    }

    /** The texts a person sees on [activity]: every shown TextView's text, in layout order. */
    fun visibleTexts(activity: Activity): List<String> = texts(activity.window.decorView)

    /** The texts a person sees in [root]: every shown TextView's text, in layout order. */
    fun texts(root: View): List<String> {
        val texts = mutableListOf<String>()
        fun walk(view: View) {
            if (view.visibility != View.VISIBLE) return
            if (view is TextView && !view.text.isNullOrBlank()) texts.add(view.text.toString())
            if (view is ViewGroup) for (i in 0 until view.childCount) walk(view.getChildAt(i))
        }
        walk(root)
        return texts
    }

    /** A person's tap on [view]: its window laid out on the screen, a touch down and up where [view] shows. */
    fun tap(view: View) {
        val root = view.rootView
        val screen = app.resources.displayMetrics
        root.measure(View.MeasureSpec.makeMeasureSpec(screen.widthPixels, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(screen.heightPixels, View.MeasureSpec.EXACTLY))
        root.layout(0, 0, screen.widthPixels, screen.heightPixels)
        val at = IntArray(2).also { view.getLocationInWindow(it) }
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            root.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, at[0] + view.width / 2f, at[1] + view.height / 2f, 0))
        }
        idleUntil(300)
    }

    /** The beacon framework's singletons outlive a test in this JVM: each test starts with this app's own. */
    fun freshBeaconFramework() {
        for ((type, field) in listOf(SCPBluetoothScannerManager::class.java to "INSTANCE",
                BLEBeaconManager::class.java to "INSTANCE", SCPBeaconManager::class.java to "sSCPBeaconManager",
                IBDatabaseHelper::class.java to "mInstance")) {
            type.getDeclaredField(field).apply { isAccessible = true }.set(null, null)
        }
    }

    /** Android's VM name, so that Retrofit answers on the main thread as on a device: call it in @BeforeClass. */
    fun androidVm() {
        System.setProperty("java.vm.name", "Dalvik")
    }

    /** Android creates the manifest's content providers (Firebase's init provider) before the app; Robolectric does not. */
    fun installProviders() {
        FirebaseApp.clearInstancesForTest()
        val info = app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PROVIDERS)
        for (provider in info.providers.orEmpty()) {
            @Suppress("UNCHECKED_CAST")
            Robolectric.buildContentProvider(Class.forName(provider.name) as Class<ContentProvider>).create(provider)
        }
    }
}
