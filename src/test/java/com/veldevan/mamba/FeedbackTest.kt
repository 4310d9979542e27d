package com.veldevan.mamba

import android.app.Activity
import android.content.Intent
import android.widget.Button
import android.widget.EditText
import android.widget.RadioButton
import com.veldevan.portalapiclient.PortalApiClient
import com.veldevan.portalstub.PortalStubServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The driver's feedback (mood, type, message) reaches the portal. */
@RunWith(RobolectricTestRunner::class)
class FeedbackTest {

    private lateinit var server: PortalStubServer

    @Before
    fun setUp() {
        // The stub is started anew, so contactForms begins empty for this test.
        server = AppHost.startPortal()
        AppHost.registerServices()
        var done = false
        // idleUntil waits on done, which becomes true only when the sign-in response is
        // successful.
        PortalApiClient.getInstance().standardAuth("driver@example.com", "Drive2024!") { done = it.isSuccessful }
        assertTrue(AppHost.idleUntil { done })
    }

    @Test
    fun feedbackIsSentAndMissingMoodOrMessageRefused() {
        val feedback = AppHost.launch(Intent(AppHost.app, FeedbackActivity::class.java))
        val send = feedback.findViewById<Button>(R.id.btn_send)

        send.performClick()
        assertEquals(feedback.getString(R.string.feedback_toast_choose_mood), ShadowToast.getTextOfLatestToast())
        feedback.findViewById<RadioButton>(R.id.radio_mood_4).performClick()
        feedback.findViewById<RadioButton>(R.id.radio_type_suggestion).performClick()
        send.performClick()
        assertEquals(feedback.getString(R.string.feedback_toast_fill_message), ShadowToast.getTextOfLatestToast())
        // The wait gives any wrongly sent request time to arrive before emptiness is checked.
        AppHost.idleUntil(500)
        assertTrue(server.store().contactForms.isEmpty())

        feedback.findViewById<EditText>(R.id.etext_msg).setText("Très bonne appli")
        send.performClick()
        var dialog: Intent? = null
        // The started activity is the confirmation shown after a successful send; its intent is
        // kept to return a result to it.
        AppHost.idleUntil { shadowOf(AppHost.app).nextStartedActivity?.also { dialog = it } != null }
        val form = server.store().contactForms.single()
        assertEquals("driver@example.com", form.get("UserName").asString)
        assertEquals("Suggestion", form.get("Subject").asString)
        // Only the end of Body is checked: the app puts text before the message, and the message
        // follows a space.
        assertTrue(form.get("Body").asString.endsWith(" Très bonne appli"))
        // Sentiment is the number of the chosen mood button, here radio_mood_4.
        assertEquals("4", form.get("Sentiment").asString)

        // Returning RESULT_OK from the confirmation is what makes FeedbackActivity finish.
        shadowOf(feedback).receiveResult(dialog, Activity.RESULT_OK, null)
        assertTrue(feedback.isFinishing)
    }
}
