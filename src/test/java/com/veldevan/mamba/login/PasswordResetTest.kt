/*
 * Tests the forgotten-password screens against the portal server started in setUp.
 * ResetPasswordActivity asks the portal for a code and, after its confirmation dialog, opens
 * NewPasswordActivity. A view link carrying the code opens the new-password screen, which compares
 * the two passwords before the portal stores the new one. Dialogs are AlertView activities, so
 * answerDialog checks their DETAILS_KEY text and feeds RESULT_OK back to the screen, which lets
 * the flow continue. The store's reset codes and user password show what reached the server.
 */
package com.veldevan.mamba.login

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.Button
import android.widget.EditText
import com.veldevan.mamba.AppHost
import com.veldevan.mamba.R
import com.veldevan.mamba.models.AlertView
import com.veldevan.mamba.tutorial.AfterTutorialActivity
import com.veldevan.portalstub.PortalStubServer
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** A forgotten password is reset with the code the portal sends, typed in or from its link. */
@RunWith(RobolectricTestRunner::class)
class PasswordResetTest {

    private lateinit var server: PortalStubServer

    @Before
    fun setUp() {
        server = AppHost.startPortal()
    }

    /**
     * Fails with a NullPointerException when nothing starts within the wait.
     */
    private fun nextStarted(): Intent {
        var intent: Intent? = null
        AppHost.idleUntil { shadowOf(AppHost.app).nextStartedActivity?.also { intent = it } != null }
        return intent!!
    }

    /** The dialog the screen opened, answered with its OK button. */
    private fun answerDialog(screen: Activity, details: String): Intent {
        val dialog = nextStarted()
        assertEquals(AlertView::class.java.name, dialog.component!!.className)
        assertEquals(details, dialog.getStringExtra("DETAILS_KEY"))
        // Robolectric does not run the dialog activity, so its OK result is delivered to the
        // screen by hand; the screen's next step follows from that result.
        shadowOf(screen).receiveResult(dialog, Activity.RESULT_OK, null)
        return dialog
    }

    private fun type(screen: Activity, id: Int, text: String) = screen.findViewById<EditText>(id).setText(text)

    @Test
    fun resetCodeFromTheLinkSetsTheNewPassword() {
        val reset = AppHost.launch(Intent(AppHost.app, ResetPasswordActivity::class.java))
        type(reset, R.id.email_editText, "driver@example.com")
        reset.findViewById<Button>(R.id.submit_button).performClick()
        answerDialog(reset, reset.getString(R.string.request_pw_reset_successful_msg))
        assertEquals(NewPasswordActivity::class.java.name, nextStarted().component!!.className)
        // single requires exactly one code in the store, the one just requested.
        val code = server.store().resetCodes.keys.single()

        // the link in the portal's e-mail opens the screen declared for it, with the code in its path
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("insurerapp://resetpassword/$code"))
        // The link is resolved through the package manager, so it reaches the activity the
        // manifest declares for it, and that component is then launched.
        val target = AppHost.app.packageManager.resolveActivity(link, 0)!!.activityInfo
        val newPassword = AppHost.launch(link.setClassName(target.packageName, target.name))
        // With the code taken from the link, the code field is hidden but filled in.
        assertEquals(View.GONE, newPassword.findViewById<View>(R.id.code_editText).visibility)
        assertEquals(code, newPassword.findViewById<EditText>(R.id.code_editText).text.toString())

        type(newPassword, R.id.pw_editText, "Nouveau2025!")
        // The confirmation differs in its last character, so after the mismatch dialog the portal
        // still holds the old password.
        type(newPassword, R.id.confirm_pw_editText, "Nouveau2025?")
        newPassword.findViewById<Button>(R.id.submit_button).performClick()
        answerDialog(newPassword, newPassword.getString(R.string.msg_passwords_dont_match))
        assertEquals("Drive2024!", server.store().user("driver@example.com").password)

        type(newPassword, R.id.confirm_pw_editText, "Nouveau2025!")
        newPassword.findViewById<Button>(R.id.submit_button).performClick()
        answerDialog(newPassword, newPassword.getString(R.string.password_reset_successful_msg))
        assertEquals("Nouveau2025!", server.store().user("driver@example.com").password)
        // After the success dialog the user is sent back to the pre-login screen.
        assertEquals(AfterTutorialActivity::class.java.name, nextStarted().component!!.className)
    }

    @Test
    fun emptyUserNameIsRefused() {
        val reset = AppHost.launch(Intent(AppHost.app, ResetPasswordActivity::class.java))
        // With the field left empty the screen refuses the request, and the portal creates no
        // code.
        reset.findViewById<Button>(R.id.submit_button).performClick()
        answerDialog(reset, reset.getString(R.string.username_empty_error))
        assertEquals(0, server.store().resetCodes.size)
    }

    @Test
    fun unknownUserIsToldSo() {
        val reset = AppHost.launch(Intent(AppHost.app, ResetPasswordActivity::class.java))
        type(reset, R.id.email_editText, "nobody@example.com")
        reset.findViewById<Button>(R.id.submit_button).performClick()
        answerDialog(reset, reset.getString(R.string.user_not_found_error))
    }
}
