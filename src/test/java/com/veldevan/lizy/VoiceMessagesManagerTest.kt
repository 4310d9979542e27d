/*
 * Covers VoiceMessagesManager's choice of source for each voice message. A recorded file in
 * filesDir is played by MediaPlayer. A daily quote is played from the assets. Any other message is
 * spoken through text-to-speech, using its stored text or, when that text is empty, the default
 * string. Switched-off groups stay silent but still report completion. ShadowMediaPlayer's create
 * listener and ShadowTextToSpeech's last instance show which path was taken; a null in either
 * means that path never started.
 */
package com.veldevan.lizy

import android.media.MediaPlayer
import android.speech.tts.TextToSpeech
import androidx.preference.PreferenceManager
import com.veldevan.mamba.AppHost
import com.veldevan.mamba.utils.PrefUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.util.Locale

/** Which source a voice message plays from, its text, and the group switches. */
@RunWith(RobolectricTestRunner::class)
class VoiceMessagesManagerTest {

    private val app get() = AppHost.app
    private lateinit var manager: VoiceMessagesManager
    /**
     * Set by the create listener in setUp; it stays null when no MediaPlayer is created.
     */
    private var player: ShadowMediaPlayer? = null
    /**
     * Counts playbackCompleted calls, so the tests can assert that completion is reported exactly
     * once.
     */
    private var completed = 0

    private val listener = object : VoiceManagerPlaybackListener {
        override fun playbackUpdate(currentPosition: Int, duration: Int) {}
        override fun playbackCompleted() { completed++ }
    }

    @Before
    fun setUp() {
        // LizyManager's singleton field is cleared by reflection, so each test gets a manager
        // built against the current application.
        LizyManager::class.java.getDeclaredField("sInstance").apply { isAccessible = true }.set(null, null)
        // English is marked as available; without this, the shadow engine treats the language as
        // unsupported.
        ShadowTextToSpeech.addLanguageAvailability(Locale.ENGLISH)
        // Captures the shadow of every MediaPlayer the manager creates, in place of a real player.
        ShadowMediaPlayer.setCreateListener { _: MediaPlayer, shadow: ShadowMediaPlayer -> player = shadow }
        manager = VoiceMessagesManager(app)
    }

    /** The engine reports ready, as the TTS service would; returns what it has spoken once idle. */
    private fun spoken(): List<String> {
        // This fails with an exception if no TextToSpeech was ever created, so call it only on the
        // spoken path.
        val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        tts.onInitListener.onInit(TextToSpeech.SUCCESS)
        AppHost.idleUntil(300)
        return tts.spokenTextList
    }

    @Test
    fun aRecordedFileIsPlayedInsteadOfTheText() {
        val file = File(app.filesDir, "TRIP_START.3gp").apply { writeText("rec") }
        // The media info gives the file 2000 ms of duration and no preparation delay, so playback
        // starts at once and completes after two seconds of looper time.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.absolutePath), ShadowMediaPlayer.MediaInfo(2000, 0))

        manager.startPlayback(VoiceMessage.TRIP_START, listener)

        assertEquals(DataSource.toDataSource(file.absolutePath), player!!.dataSource)
        assertTrue(manager.isPlaying())
        assertNull(ShadowTextToSpeech.getLastTextToSpeechInstance())
        // Each idle step advances the clock by 100 ms, so completion needs about twenty loops of
        // the three-second real-time budget.
        AppHost.idleUntil(3000) { completed > 0 }
        assertEquals(1, completed)
    }

    @Test
    fun aDailyQuoteIsTakenFromTheAssetsNeverSpoken() {
        manager.startPlayback(VoiceMessage.DAILY_QUOTE_007, listener)

        assertNotNull(player)
        assertNull(ShadowTextToSpeech.getLastTextToSpeechInstance())
    }

    @Test
    fun theStoredTextIsSpokenWithItsPlaceholdersElseTheDefault() {
        // The "%" in the stored text is replaced by the argument passed to startPlayback, so "3rd"
        // gives "your 3rd trip".
        manager.setTextForMessage(VoiceMessage.TRIP_NUMBER, "Here we go, your % trip.")
        manager.startPlayback(VoiceMessage.TRIP_NUMBER, null, "3rd")
        assertEquals(listOf("Here we go, your 3rd trip."), spoken())

        // An empty stored text falls back to the trip_record_start_with_trip_count string, with
        // the same "%" replacement.
        manager.setTextForMessage(VoiceMessage.TRIP_NUMBER, "")
        manager.startPlayback(VoiceMessage.TRIP_NUMBER, null, "4th")
        AppHost.idleUntil(300)
        assertEquals(app.getString(R.string.trip_record_start_with_trip_count).replace("%", "4th"),
                shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).lastSpokenText)
        // Neither the custom nor the default text created a MediaPlayer.
        assertNull(player)
    }

    @Test
    fun aSwitchedOffGroupStaysSilentAndLetsTheChainGoOn() {
        // GREETINGS_PREF false switches off the group GOOD_EVENING belongs to.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("GREETINGS_PREF", false).apply()

        manager.startPlaybackWithPreferencesCheck(VoiceMessage.GOOD_EVENING, listener)

        // The listener is still told the message completed, so whatever waits on it moves on
        // without any sound.
        assertEquals(1, completed)
        assertNull(ShadowTextToSpeech.getLastTextToSpeechInstance())
    }

    @Test
    fun navigationMessagesFollowTheFindMyCarSwitchTheArScreenSets() {
        // ARActivity turns its voice on like this, then asks LizyManager for the cue of each fix.
        PrefUtil.setBoolean(VoiceMessageGroup.FIND_MY_CAR.preferenceKey, true)

        // For 180 the expected cue is the turn_around text, with "40" in place of its placeholder.
        LizyManager.getInstance(app).speakNavigationMessage(180, "40", listener)

        assertEquals(listOf(app.getString(R.string.turn_around).replace("%", "40")), spoken())
        assertEquals(1, completed)
    }
}
