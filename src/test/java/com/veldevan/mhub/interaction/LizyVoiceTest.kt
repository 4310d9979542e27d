/*
 * Robolectric tests of LizyHelper's voice round trip. A question is spoken by text-to-speech, the
 * answer is heard by the speech recognizer, and the recognised sentences or an error message go
 * back to a Listener that records them in results or error. Setup resets the LizyManager
 * singleton, grants the microphone and binds LizyFrameworkService for its own intent. The helper
 * spoken() waits for the engine the code creates, reports it ready and returns what it said. The
 * helper recognizer() waits until listening has started and returns the shadow on which a test
 * fires results or errors. Preferences written by groups() decide which questions and messages are
 * spoken.
 */
package com.veldevan.mhub.interaction

import android.Manifest
import android.content.Intent
import android.os.Bundle
import android.speech.SpeechRecognizer
import android.speech.tts.TextToSpeech
import androidx.preference.PreferenceManager
import com.veldevan.lizy.LizyManager
import com.veldevan.lizy.interaction.LizyFrameworkService
import com.veldevan.lizy.interaction.MissingActivityMessage
import com.veldevan.mamba.AppHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSpeechRecognizer
import org.robolectric.shadows.ShadowTextToSpeech
import java.util.Locale

/** The trip recorder's voice calls go through LizyHelper to LizyFrameworkService and back. */
@RunWith(RobolectricTestRunner::class)
class LizyVoiceTest {

    /**
     * A getter, so each access reads the current test's application.
     */
    private val app get() = AppHost.app
    /**
     * Both stay null until the listener reports, which lets tests wait for one to be set and
     * assert that the other was not.
     */
    private var results: ArrayList<String>? = null
    private var error: String? = null

    private val listener = object : LizyHelper.Listener {
        override fun lizyFinishedWithResult(sentences: ArrayList<String>) { results = sentences }
        override fun lizyFinishedWithError(errorMessage: String) { error = errorMessage }
    }

    @Before
    fun setUp() {
        // LizyManager is a singleton: a new one for each test's application.
        LizyManager::class.java.getDeclaredField("sInstance").apply { isAccessible = true }.set(null, null)
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // Makes English available to the shadow engine, so the engine can speak in that locale.
        ShadowTextToSpeech.addLanguageAvailability(Locale.ENGLISH)
        // Bound per intent: Robolectric keeps a single default binder, so AppHost.registerServices() ends up
        // handing every bind the last service it registers.
        val service = Robolectric.buildService(LizyFrameworkService::class.java).create().get()
        val intent = Intent(app, LizyFrameworkService::class.java)
        // Binds made with this exact intent receive this instance's binder.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.component, service.onBind(intent))
    }

    private fun groups(vararg keys: Pair<String, Boolean>) {
        val edit = PreferenceManager.getDefaultSharedPreferences(app).edit()
        keys.forEach { edit.putBoolean(it.first, it.second) }
        // apply updates the in-memory preferences at once, so code that reads them right after
        // already sees the values.
        edit.apply()
    }

    /** The engine reports ready, as the TTS service would; returns what it has spoken once idle. */
    private fun spoken(): List<String> {
        // Waits up to three seconds for the code under test to create a TTS engine.
        AppHost.idleUntil(3000) { ShadowTextToSpeech.getLastTextToSpeechInstance() != null }
        val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        // The shadow does not call onInit by itself, so success is reported here as the real
        // engine would report it.
        tts.onInitListener.onInit(TextToSpeech.SUCCESS)
        // Lets the speak calls that follow initialisation run before the spoken text is read.
        AppHost.idleUntil(300)
        return tts.spokenTextList
    }

    private fun recognizer(): ShadowSpeechRecognizer {
        // A recognizer counts as ready only once it has received a listening intent, that is, once
        // startListening has been called.
        AppHost.idleUntil(3000) {
            ShadowSpeechRecognizer.getLatestSpeechRecognizer()?.let { shadowOf(it).lastRecognizerIntent } != null
        }
        return shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
    }

    @Test
    fun endQuestionIsSpokenAndTheRecognisedAnswerComesBack() {
        LizyHelper(app).speakAndWaitForAnswer(app.getString(com.veldevan.mhub.R.string.end_question), true, listener)

        // Only the question is spoken here, with no greeting.
        assertEquals(listOf(app.getString(com.veldevan.mhub.R.string.end_question)), spoken())
        recognizer().triggerOnResults(Bundle().apply {
            // RESULTS_RECOGNITION holds the candidate sentences, and both are expected back
            // unchanged and in order.
            putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf("yes", "yes please"))
        })
        AppHost.idleUntil(3000) { results != null }

        assertEquals(listOf("yes", "yes please"), results)
        assertNull(error)
    }

    @Test
    fun recognitionErrorComesBackAsTheError() {
        // The start question comes after the greeting (RecordTripService skips it only for the end question).
        val question = app.getString(com.veldevan.mhub.R.string.start_question)
        LizyHelper(app).speakAndWaitForAnswer(question, false, listener)
        val said = spoken().single()
        // Any of the three greetings followed directly by the question is accepted. The spoken
        // text is the failure message, so a mismatch shows what was actually said.
        assertTrue(said, listOf(com.veldevan.mhub.R.string.good_morning, com.veldevan.mhub.R.string.good_afternoon, com.veldevan.mhub.R.string.good_evening).any { said == app.getString(it) + question })
        recognizer().triggerOnError(SpeechRecognizer.ERROR_NO_MATCH)
        AppHost.idleUntil(3000) { error != null }

        assertEquals("No match", error)
        assertNull(results)
    }

    @Test
    fun withoutTheMicrophonePermissionTheQuestionEndsInError() {
        // This undoes the grant made in setUp.
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO)
        LizyHelper(app).speakAndWaitForAnswer(app.getString(com.veldevan.mhub.R.string.end_question), true, listener)
        // The question is still spoken, and the error then comes back from the listening step.
        spoken()
        AppHost.idleUntil(3000) { error != null }

        assertEquals("Insufficient permissions", error)
        assertNull(results)
    }

    @Test
    fun tripStartQuestionIsSpokenWhenTripDetectionIsOn() {
        // Greetings are turned off, so the start question is spoken on its own.
        groups("TRIP_DETECTION_PREF" to true, "GREETINGS_PREF" to false)
        LizyHelper(app).tripStartEndQuestion(Bundle().apply {
            putBoolean("sayTripQuestion", true)
            putBoolean("isTripStarting", true)
        })

        assertEquals(listOf(app.getString(com.veldevan.mhub.R.string.start_question)), spoken())
    }

    @Test
    fun tripQuestionStaysSilentWhenTripDetectionIsOff() {
        groups("TRIP_DETECTION_PREF" to false)
        // The Bundle asks for the question, but the detection preference that is off leaves no
        // engine created at all.
        LizyHelper(app).tripStartEndQuestion(Bundle().apply { putBoolean("sayTripQuestion", true) })
        AppHost.idleUntil(1000)

        // A null instance means no TTS engine was ever created.
        assertNull(ShadowTextToSpeech.getLastTextToSpeechInstance())
    }

    @Test
    fun missingAssetMessagesAreSpokenWithTheirDetails() {
        groups("I_BEACONS_PREF" to true)
        val helper = LizyHelper(app)
        helper.speakAssetMissing(MissingActivityMessage("Keys", "Work", "12 Rue Haute", "08:15"))
        // The placeholders 1% to 4% take the asset, the place, the address and the time, in that
        // order.
        assertEquals(listOf(app.getString(com.veldevan.mhub.R.string.i_beacons_assets_missing).replace("1%", "Keys").replace("2%", "Work")
                .replace("3%", "12 Rue Haute").replace("4%", "08:15")), spoken())

        // The short message has no address or time, and only 1% and 2% are filled in.
        helper.speakAssetMissingShort(MissingActivityMessage("Bag", "Gym", null, null))
        AppHost.idleUntil(300)
        // The same engine speaks again, so its last spoken text is compared.
        assertEquals(app.getString(com.veldevan.mhub.R.string.i_beacons_assets_missing_short).replace("1%", "Bag").replace("2%", "Gym"),
                shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).lastSpokenText)
    }
}
