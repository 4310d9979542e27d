/*
 * Follows the help button of LoginUnsuccessfulActivity to ProblemActivity and checks that the
 * report reaches the portal's contact forms. An empty message is refused with a toast and nothing
 * is stored. Send logs starts a chooser once one can be resolved. A filled message is posted with
 * the registration-problem subject and the typed text at the end of the body, after which the
 * screen finishes and shows a toast.
 */
package com.veldevan.mamba.login

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.veldevan.mamba.AppHost
import com.veldevan.mamba.R
import com.veldevan.portalstub.PortalStubServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import timber.log.Timber

/** The help button of a screen opens the problem report, which the portal receives. */
@RunWith(RobolectricTestRunner::class)
class ProblemReportTest {

    private lateinit var server: PortalStubServer

    @Before
    fun setUp() {
        server = AppHost.startPortal()
    }

    @Test
    fun helpButtonSendsTheProblemReportAndOffersTheLogs() {
        val screen = AppHost.launch(Intent(AppHost.app, LoginUnsuccessfulActivity::class.java))
        screen.findViewById<android.view.View>(R.id.actionBarHelpButton).performClick()
        val problem = AppHost.nextActivity() as ProblemActivity

        problem.findViewById<Button>(R.id.submitButton).performClick()
        assertEquals(problem.getString(R.string.feedback_toast_fill_message), ShadowToast.getTextOfLatestToast())
        // Idles so that anything the empty submit might have posted would have reached the store
        // before it is checked.
        AppHost.idleUntil(500)
        assertTrue(server.store().contactForms.isEmpty())

        // A logged line gives send logs a file to zip.
        Timber.i("A line in today's log file")
        // the device's share sheet, which the app's e-mail chooser needs
        shadowOf(AppHost.app.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_CHOOSER),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "android"; name = "ChooserActivity" } })
        problem.findViewById<TextView>(R.id.sendLogsLabel).performClick()
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(AppHost.app).nextStartedActivity.action)

        problem.findViewById<EditText>(R.id.msgView).setText("Je ne peux pas me connecter")
        problem.findViewById<Button>(R.id.submitButton).performClick()
        // The store is read only once the screen is finishing, which follows a completed send.
        AppHost.idleUntil { problem.isFinishing }
        val form = server.store().contactForms.single()
        assertEquals(problem.getString(R.string.feedback_type_registration_problem), form.get("Subject").asString)
        // The body ends with a newline and the typed message; anything before that is not checked.
        assertTrue(form.get("Body").asString.endsWith("\nJe ne peux pas me connecter"))
        assertEquals(problem.getString(R.string.problem_screen_msg_sent), ShadowToast.getTextOfLatestToast())
    }
}
