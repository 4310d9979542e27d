/*
 * Checks that Timber logging writes the day's file in FileLoggingTree's log directory. It also
 * checks that each of three send-logs entry points (the problem screen, the assistance fragment
 * and the beacon scanning screen) zips the logs and starts a chooser around an e-mail intent that
 * carries the zip through FileProvider. Before each test, the FileProvider root cache is cleared
 * and the Joda clock is frozen, so todaysFile names the same day the tree writes to; After
 * restores the clock. chooserAvailable makes ACTION_CHOOSER resolvable, and the test that skips it
 * sees the error toast instead.
 */
package com.veldevan.mamba.logfiles

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.view.View
import androidx.core.content.FileProvider
import androidx.fragment.app.FragmentActivity
import com.veldevan.mamba.AppHost
import com.veldevan.mamba.R
import com.veldevan.mamba.assistance.AssistanceFragment
import com.veldevan.mamba.beaconflow.BeaconScanningActivity
import com.veldevan.mamba.com.scope.mamba.utils.ConfigType
import com.veldevan.mamba.login.ProblemActivity
import com.veldevan.mamba.utils.PrefUtil
import org.joda.time.DateTime
import org.joda.time.DateTimeUtils
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import timber.log.Timber
import java.io.File
import java.util.zip.ZipFile

/** The day's log file (the tree MyApp plants) and "send logs" (zip + e-mail chooser). */
@RunWith(RobolectricTestRunner::class)
class FileLoggingTest {

    private val app get() = AppHost.app
    /**
     * Uses the pattern dd-MM-YYYY on DateTime.now(), which stays the same for the whole test once
     * setCurrentMillisFixed has run.
     */
    private val todaysFile get() = File(FileLoggingTree.getLogDirectory(app), DateTime.now().toString("dd-MM-YYYY") + ".txt")

    /** FileProvider keeps each authority's roots for the process; here every test has its own cache dir. */
    @Before
    fun forgetFileProviderRoots() {
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        // one day for the whole test, even when midnight passes during it
        DateTimeUtils.setCurrentMillisFixed(System.currentTimeMillis())
    }

    /**
     * Puts back the system clock that the Before method froze, so later tests see real time.
     */
    @After
    fun clockRuns() = DateTimeUtils.setCurrentMillisSystem()

    /** The system chooser, as on a device. */
    private fun chooserAvailable() {
        // Without a ResolveInfo for ACTION_CHOOSER nothing is started and the error toast appears,
        // as the last test shows, so each sending test calls this first.
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_CHOOSER), ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = "android"; name = "com.android.internal.app.ChooserActivity" }
        })
    }

    /**
     * Checks the whole chain: a chooser whose EXTRA_INTENT is a message/rfc822 e-mail to the
     * support address, whose EXTRA_STREAM URI has the FileProvider authority and ends with the
     * zip's name, and whose zip contains today's file.
     */
    private fun assertChooserWithZipOf(started: Intent?) {
        assertEquals(Intent.ACTION_CHOOSER, started?.action)
        val email = started!!.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("message/rfc822", email.type)
        assertArrayEquals(arrayOf("drivers@acme.example"), email.getStringArrayExtra(Intent.EXTRA_EMAIL))
        val stream = email.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("com.acme.drivers", stream.authority)
        // single fails if the log directory holds no zip or more than one, so it relies on each
        // test having its own directory.
        val zip = FileLoggingTree.getLogDirectory(app)!!.listFiles()!!.single { it.name.endsWith(".zip") }
        assertTrue(stream.path!!.endsWith(zip.name))
        // The entry is matched by name only; its content is not compared.
        ZipFile(zip).use { z -> assertTrue(z.entries().toList().any { it.name == todaysFile.name }) }
    }

    @Test
    fun treeWritesTheDaysFileUnderTheDeviceHeader() {
        // %d%% formats to the number followed by a literal percent sign, so 42 gives "42%".
        Timber.w("battery %d%%", 42)
        Timber.i("second line")
        val lines = todaysFile.readLines()
        // The header is the first line and appears only once however many lines follow, as the
        // count below checks.
        assertTrue(lines[0].startsWith("DEVICE ID:"))
        assertTrue(lines.contains("APP VERSION:2.4.4(162)"))
        // Each entry ends with the priority letter, "/-: " and the message; the start of the line
        // is not checked.
        assertTrue(lines.any { it.endsWith(" W/-: battery 42%") })
        assertTrue(lines.last().endsWith(" I/-: second line"))
        assertEquals(1, lines.count { it.startsWith("DEVICE ID:") })
    }

    @Test
    fun stackTraceIsWrittenOnce() {
        // Timber appends the stack trace to the message and also hands the throwable to the tree,
        // so a tree that printed both would write the exception line twice; the count holds it to
        // one.
        Timber.e(IllegalStateException("disk full"), "upload failed")
        assertEquals(1, todaysFile.readLines().count { it == "java.lang.IllegalStateException: disk full" })
    }

    @Test
    fun sendLogsFromProblemScreenZipsThemAndOffersEmailChooser() {
        // Logging a line first makes sure today's file exists to be zipped.
        Timber.i("something went wrong")
        chooserAvailable()
        val problem = AppHost.launch(Intent(app, ProblemActivity::class.java)
            .putExtra(ProblemActivity.EXTRA_CONTENT_LAYOUT_RES_ID, R.layout.activity_beacon_scanning))
        problem.findViewById<View>(R.id.sendLogsLabel).performClick()
        assertChooserWithZipOf(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun assistanceOffersSendLogsOnlyForBeaconConfig() {
        Timber.i("assistance")
        // Each call builds a new host activity and fragment, so the fragment reads
        // PrefUtil.configType as it is at that moment.
        fun assistanceRow(): View {
            val host = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
            host.supportFragmentManager.beginTransaction().add(android.R.id.content, AssistanceFragment()).commitNow()
            return host.findViewById(R.id.send_logs_layout)
        }
        // With UBI the send-logs row is hidden; with BLE below it is visible and works.
        PrefUtil.configType = ConfigType.UBI
        assertEquals(View.GONE, assistanceRow().visibility)

        PrefUtil.configType = ConfigType.BLE
        val row = assistanceRow()
        assertEquals(View.VISIBLE, row.visibility)
        chooserAvailable()
        AppHost.tap(row)
        assertChooserWithZipOf(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun beaconScanningSendLogsIconOffersEmailChooser() {
        // The scanning screen needs the registered services, which the other tests here do
        // without.
        AppHost.registerServices()
        Timber.i("scanning")
        chooserAvailable()
        val scanning = AppHost.launch(Intent(app, BeaconScanningActivity::class.java))
        AppHost.tap(scanning.findViewById<View>(R.id.sendLogsButton))
        assertChooserWithZipOf(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun withoutAnEmailChooserSendLogsShowsTheError() {
        // No chooserAvailable here, so nothing can be started and the send-logs failure toast is
        // shown.
        Timber.i("no mail app")
        val problem = AppHost.launch(Intent(app, ProblemActivity::class.java))
        problem.findViewById<View>(R.id.sendLogsLabel).performClick()
        assertNull(shadowOf(app).nextStartedActivity)
        assertEquals(app.getString(R.string.send_logs_email_failed_error), ShadowToast.getTextOfLatestToast())
    }
}
