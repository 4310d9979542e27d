/*
 * Keeps one process-wide voice manager that speaks app messages and can listen for a spoken
 * answer. Every public speaking entry point first checks the voice-control preference, then hands
 * VoiceMessage values or raw text to VoiceMessagesManager. Multi-part announcements are chained:
 * each next message is started from the previous message's playbackCompleted callback.
 * speakAndWaitForAnswer plays a question, then posts startListening to the main looper. The
 * SpeechRecognizer reports to this object's RecognitionListener methods, which pass the result or
 * an error text to the one stored LizyManagerListener and then clear it. mIsListening and
 * callbackHandler are the state shared between asking and those recognition callbacks.
 */
package com.veldevan.lizy

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Handler
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.text.TextUtils
import androidx.core.content.ContextCompat
import androidx.preference.PreferenceManager
import com.veldevan.lizy.models.LizyManagerListener
import com.veldevan.lizy.utils.PrefUtils
import java.util.Calendar
import java.util.Random
import timber.log.Timber

/**
 * Manager that encapsulates all voice features
 *
 * 1. Provide message playing feature.
 * 2. Provide speech to text feature.
 */
class LizyManager private constructor(private val mContext: Context) : RecognitionListener {

    /**
     * Created in init, after the speech recognizer setup, and used by every speaking path for
     * playback.
     */
    private val mPlaybackMessages: VoiceMessagesManager
    /**
     * Stays null while RECORD_AUDIO is not granted; startListening retries creating it before each
     * listen.
     */
    private var mSpeechRecognizer: SpeechRecognizer? = null
    /**
     * Built together with mSpeechRecognizer, so the two are either both set or both null.
     */
    private var mRecognizerIntent: Intent? = null
    /**
     * Set true only in startListening and cleared by onError or onResults. While true,
     * speakAndWaitForAnswer skips new questions and stopListening acts.
     */
    private var mIsListening: Boolean = false

    /**
     * Listener for the single pending question. Each accepted speakAndWaitForAnswer call replaces
     * it, and the first result or error clears it, so each answer reaches it at most once.
     */
    private var callbackHandler: LizyManagerListener? = null

    init {

        // Runs before mPlaybackMessages is assigned; that order holds only because
        // initSpeechToText never touches playback.
        initSpeechToText()
        mPlaybackMessages = VoiceMessagesManager(mContext)

    }

    fun stopPlayback() {
        mPlaybackMessages.stopPlaying()
    }

    /**
     * Destroy the playback resources
     */
    fun destroy() {
        mPlaybackMessages.destroy()
    }

    private fun stopListening() {
        // The flag is not cleared here; it stays true until the recognizer calls onResults or
        // onError.
        if (mIsListening) {
            val handler = Handler(mContext.mainLooper)
            // Posted to the main looper because SpeechRecognizer must be driven from the main
            // thread.
            handler.post { mSpeechRecognizer?.stopListening() }
        }
    }

    /**
     * Always takes the yes/start branch of speakTripRecordingText, announcing the next trip's
     * ordinal. For example, tripNumber 20 in the bundle becomes 21 and is spoken as "21st"; a
     * missing key gives 0, then 1, "1st".
     */
    fun startForegroundTrip(bundle: Bundle) {

        if (!isVoiceControlEnabled) {
            return
        }

        val isStart = true
        var tripNumber = bundle.getInt("tripNumber", 0)
        tripNumber += 1
        val feedbackMessage = bundle.getString("voiceControlFeedbackMessage")
        speakTripRecordingText(true, isStart, tripNumber, feedbackMessage)
    }

    fun speak(text: String) {

        if (!isVoiceControlEnabled) {
            return
        }

        // Plays the raw text with no listener, so the caller gets no completion callback.
        mPlaybackMessages.playWithLizy(text, SPEAKING_UTTERANCE_ID, null)
    }

    fun speak(message: VoiceMessage, vararg additionalParams: String) {

        if (!isVoiceControlEnabled) {
            return
        }

        // Extra strings are forwarded unchanged as the message's parameters, through the
        // preference-checking playback path.
        mPlaybackMessages.startPlaybackWithPreferencesCheck(message, null, *additionalParams)
    }

    /**
     * forceSpeak bypasses only the SpeechToTextEnabled preference (default true), not the
     * voice-control preference. If recognition is active or playback is running, the question is
     * dropped and the callback is never called.
     */
    fun speakAndWaitForAnswer(
        question: String,
        callback: LizyManagerListener,
        forceSpeak: Boolean
    ) {

        if (!isVoiceControlEnabled) {
            return
        }

        val pref = PreferenceManager.getDefaultSharedPreferences(mContext)
        val isSpeechToTextEnabled = pref.getBoolean("SpeechToTextEnabled", true)

        if (forceSpeak || isSpeechToTextEnabled) {
            if (!mIsListening && !mPlaybackMessages.isPlaying()) {
                // Stored before playback starts so that the later onResults or onError can reach
                // this caller.
                callbackHandler = callback
                mPlaybackMessages.playWithLizy(
                    question,
                    CALIBRATION_UTTERANCE_ID,
                    object : VoiceManagerPlaybackListener {
                        override fun playbackCompleted() {

                            val handler = Handler(mContext.mainLooper)
                            // Listening starts only after the question has finished playing, and
                            // the call is posted to the main looper, where the recognizer must
                            // run.
                            handler.post { startListening() }

                        }

                        override fun playbackUpdate(currentPosition: Int, duration: Int) {

                        }
                    })
            } else {
                Timber.i("skipped talking")
            }
        }
    }

    /**
     * Called from the main looper after a question finishes playing.
     */
    internal fun startListening() {

        if (mSpeechRecognizer == null || mRecognizerIntent == null) {
            // Retries setup so that a permission granted after construction takes effect without
            // recreating the singleton.
            initSpeechToText()
        }
        val rc = ContextCompat.checkSelfPermission(
            mContext,
            Manifest.permission.RECORD_AUDIO
        )
        if (rc == PackageManager.PERMISSION_GRANTED) {
            mSpeechRecognizer?.startListening(mRecognizerIntent)
            // Set after the start call; recognition callbacks clear it again.
            mIsListening = true
        } else {
            // Reports the missing permission through the normal error path. The pending callback
            // gets "Insufficient permissions" and is cleared.
            onError(SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS)
        }
    }

    /**
     * Records LastSpeechTime even when sayGreeting is false and nothing is played. The chain is:
     * greeting, then the trip summary (none, one or many), then the unsent-trips line if the count
     * is above 0, then feedback if present, and finally a random daily quote.
     */
    private fun doSpeaking(extras: Bundle) {

        val preferences = PreferenceManager.getDefaultSharedPreferences(mContext)
        preferences.edit().putLong("LastSpeechTime", System.currentTimeMillis()).apply()

        val sayGreeting = extras.getBoolean("sayGreeting", false)
        val tripNumber = extras.getInt("tripNumber", 0)
        val unsentTrips = extras.getInt("unsentTrips", 0)
        val feedbackMessage = extras.getString("voiceControlFeedbackMessage")

        if (sayGreeting) {
            mPlaybackMessages.startPlaybackWithPreferencesCheck(greetingMessage, object : VoiceManagerPlaybackListener {
                override fun playbackUpdate(currentPosition: Int, duration: Int) {

                }

                override fun playbackCompleted() {

                    if (tripNumber == 0) {
                        // Zero trips gets its own message with no count parameter.
                        mPlaybackMessages.startPlayback(
                            VoiceMessage.SUMMARY_NO_TRIPS,
                            object : VoiceManagerPlaybackListener {
                                override fun playbackUpdate(currentPosition: Int, duration: Int) {

                                }

                                override fun playbackCompleted() {
                                    continueWithUnsentTripsMessage()
                                }
                            })
                    } else {
                        val message: VoiceMessage
                        // Singular wording for counts ending in 1 except 11. For example, 1 and 21
                        // take the singular and 11 and 111 take the plural.
                        if (tripNumber % 10 == 1 && tripNumber % 100 != 11) {
                            message = VoiceMessage.SUMMARY_ONE_TRIP
                        } else {
                            message = VoiceMessage.SUMMARY
                        }
                        mPlaybackMessages.startPlayback(
                            message,
                            object : VoiceManagerPlaybackListener {
                                override fun playbackUpdate(currentPosition: Int, duration: Int) {

                                }

                                override fun playbackCompleted() {
                                    continueWithUnsentTripsMessage()
                                }
                            },
                            tripNumber.toString()
                        )
                    }
                }

                // Counts of 0 or below skip straight to feedback. For example, 21 gives
                // SUMMARY_ONE_UNSENT with "21", and 11 gives SUMMARY_UNSENT_TRIPS with "11".
                private fun continueWithUnsentTripsMessage() {
                    if (unsentTrips > 0) {
                        val message: VoiceMessage
                        if (unsentTrips % 10 == 1 && unsentTrips % 100 != 11) {
                            message = VoiceMessage.SUMMARY_ONE_UNSENT
                        } else {
                            message = VoiceMessage.SUMMARY_UNSENT_TRIPS
                        }
                        mPlaybackMessages.startPlayback(
                            message,
                            object : VoiceManagerPlaybackListener {
                                override fun playbackUpdate(currentPosition: Int, duration: Int) {

                                }

                                override fun playbackCompleted() {

                                    continueWithFeedbackAndDailyQuotes()
                                }
                            },
                            unsentTrips.toString()
                        )
                    } else {
                        continueWithFeedbackAndDailyQuotes()
                    }
                }

                // A null or empty feedbackMessage skips to the daily quote; the !! below relies on
                // this check.
                private fun continueWithFeedbackAndDailyQuotes() {
                    if (!TextUtils.isEmpty(feedbackMessage)) {
                        mPlaybackMessages.startPlaybackWithPreferencesCheck(
                            VoiceMessage.FEEDBACK,
                            object : VoiceManagerPlaybackListener {
                                override fun playbackUpdate(currentPosition: Int, duration: Int) {

                                }

                                override fun playbackCompleted() {

                                    mPlaybackMessages.startPlaybackWithPreferencesCheck(
                                        dailyQuoteMessage,
                                        null
                                    )
                                }
                            },
                            feedbackMessage!!
                        )
                    } else {
                        mPlaybackMessages.startPlaybackWithPreferencesCheck(dailyQuoteMessage, null)
                    }
                }
            })
        }
    }

    /**
     * Takes one of three paths. If yesPressed is false, only the time-of-day wish plays. If
     * startDialog is false, the send suggestion plays and then the wish. Otherwise the trip
     * ordinal plays, then feedback if present, then WISH_NICE_DRIVE.
     */
    private fun speakTripRecordingText(
        yesPressed: Boolean,
        startDialog: Boolean,
        pTripNumber: Int,
        feedbackMessage: String?
    ) {
        if (yesPressed) {
            if (startDialog) {
                var tripNumber = pTripNumber
                // Ordinal suffix: 1 becomes "1st", 22 becomes "22nd", 103 becomes "103rd", and 11,
                // 12, 13 and 112 keep "th" because of the % 100 checks.
                var tripNumberPost = "th"
                // A trip number of 0 or below plays nothing at all on the start path.
                if (tripNumber > 0) {
                    if (tripNumber % 10 == 1 && tripNumber % 100 != 11) {
                        tripNumberPost = "st"
                    } else if (tripNumber % 10 == 2 && tripNumber % 100 != 12) {
                        tripNumberPost = "nd"
                    } else if (tripNumber % 10 == 3 && tripNumber % 100 != 13) {
                        tripNumberPost = "rd"
                    }
                    mPlaybackMessages.startPlayback(
                        VoiceMessage.TRIP_NUMBER,
                        object : VoiceManagerPlaybackListener {
                            override fun playbackUpdate(currentPosition: Int, duration: Int) {
                            }

                            override fun playbackCompleted() {

                                if (!TextUtils.isEmpty(feedbackMessage)) {
                                    mPlaybackMessages.startPlaybackWithPreferencesCheck(
                                        VoiceMessage.FEEDBACK,
                                        object : VoiceManagerPlaybackListener {
                                            override fun playbackUpdate(currentPosition: Int, duration: Int) {

                                            }

                                            override fun playbackCompleted() {
                                                mPlaybackMessages.startPlayback(
                                                    VoiceMessage.WISH_NICE_DRIVE,
                                                    null
                                                )
                                            }
                                        }, feedbackMessage!!
                                    )
                                } else {
                                    mPlaybackMessages.startPlayback(
                                        VoiceMessage.WISH_NICE_DRIVE,
                                        null
                                    )
                                }
                            }
                        },
                        tripNumber.toString() + tripNumberPost
                    )
                }
            } else {
                mPlaybackMessages.startPlayback(
                    VoiceMessage.TRIP_RECORDED_SEND_SUGGESTION,
                    object : VoiceManagerPlaybackListener {
                        override fun playbackUpdate(currentPosition: Int, duration: Int) {

                        }

                        override fun playbackCompleted() {
                            // wishMessage is evaluated here, when the suggestion finishes, so the
                            // hour used is the hour at that moment.
                            mPlaybackMessages.startPlayback(wishMessage, null)
                        }
                    })
            }
        } else {
            mPlaybackMessages.startPlayback(wishMessage, null)
        }
    }

    fun speak(bundle: Bundle) {

        if (!isVoiceControlEnabled) {
            return
        }

        Timber.i("speaking...")
        // Any active recognition is stopped before the summary chain starts.
        stopListening()
        doSpeaking(bundle)

    }

    /**
     * sayTripQuestion takes precedence over sayText. With only sayText set, the defaults are
     * yesPressed true, startDialog true and tripNumber 0, which on the start path plays nothing.
     * Unlike startForegroundTrip, tripNumber is not incremented here and no feedback is passed.
     */
    fun tripStartEndQuestion(bundle: Bundle) {

        if (!isVoiceControlEnabled) {
            return
        }

        Timber.i("speaking...")
        stopListening()

        val sayTripQuestion = bundle.getBoolean("sayTripQuestion", false)
        if (sayTripQuestion) {
            //we need to play trip start / ended message. both play greeting first.
            mPlaybackMessages.startPlaybackWithPreferencesCheck(
                greetingMessage,
                object : VoiceManagerPlaybackListener {
                    override fun playbackUpdate(currentPosition: Int, duration: Int) {

                    }

                    override fun playbackCompleted() {
                        // Read from the same bundle when the greeting finishes; a missing key
                        // means TRIP_STOP.
                        val isTripStarting = bundle.getBoolean("isTripStarting", false)
                        if (isTripStarting) {
                            mPlaybackMessages.startPlayback(
                                VoiceMessage.TRIP_START,
                                null
                            )
                        } else {
                            mPlaybackMessages.startPlayback(
                                VoiceMessage.TRIP_STOP,
                                null
                            )
                        }
                    }
                })


        } else {

            val sayTripText = bundle.getBoolean("sayText", false)
            if (sayTripText) {
                val yesPressed = bundle.getBoolean("yesPressed", true)
                val startDialog = bundle.getBoolean("startDialog", true)
                val tripNumber = bundle.getInt("tripNumber", 0)
                speakTripRecordingText(yesPressed, startDialog, tripNumber, null)
            }
        }
    }

    /**
     * Without RECORD_AUDIO permission, both fields are left unset and only a log line is written.
     */
    private fun initSpeechToText() {

        val rc = ContextCompat.checkSelfPermission(
            mContext,
            Manifest.permission.RECORD_AUDIO
        )

        if (rc == PackageManager.PERMISSION_GRANTED) {
            mSpeechRecognizer = SpeechRecognizer.createSpeechRecognizer(mContext)
            mSpeechRecognizer?.setRecognitionListener(this)
            // Requests English recognition with the web-search language model, tagged with this
            // app's package name.
            mRecognizerIntent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
            mRecognizerIntent?.putExtra(
                RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE,
                "en"
            )
            mRecognizerIntent?.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, mContext.packageName)

            mRecognizerIntent?.putExtra(
                RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                RecognizerIntent.LANGUAGE_MODEL_WEB_SEARCH
            )

        } else {
            Timber.i("No record audio permission granted")
        }
    }

    /**
     * Returns the text of the time-of-day greeting without playing it, and without checking the
     * voice-control preference.
     */
    fun getGreeting(): String {
        return greetingMessage.getDefaultMessage(mContext)
    }

    fun speakNavigationMessage(
        currentAngle: Int,
        distance: String,
        playbackListener: VoiceManagerPlaybackListener
    ) {

        if (!isVoiceControlEnabled) {
            return
        }

        // Angle bands in degrees: 0–20 and 340–360 mean forward, 21–60 slightly right, 61–140
        // right, 141–219 around, 220–299 left and 300–339 slightly left. For example, 200 gives
        // TURN_AROUND. Negative values and values above 360 give null.
        val messageToPlay: VoiceMessage? = when {
            currentAngle in 0..20 || currentAngle in 340..360 -> VoiceMessage.GO_FORWARD
            20 < currentAngle && 60 >= currentAngle -> VoiceMessage.TURN_SLIGHTLY_RIGHT
            60 < currentAngle && 140 >= currentAngle -> VoiceMessage.TURN_RIGHT
            140 < currentAngle && 220 > currentAngle -> VoiceMessage.TURN_AROUND
            220 <= currentAngle && 300 > currentAngle -> VoiceMessage.TURN_LEFT
            300 <= currentAngle && 340 > currentAngle -> VoiceMessage.TURN_SLIGHTLY_LEFT
            else -> null
        }

        // When no message matches, nothing plays and playbackListener is never called.
        if (messageToPlay != null) {
            mPlaybackMessages.startPlaybackWithPreferencesCheck(
                messageToPlay,
                playbackListener, distance
            )
        }

    }


    /**
     * These RecognitionListener callbacks are left empty; only onError and onResults change state.
     */
    override fun onReadyForSpeech(params: Bundle) {

    }

    override fun onBeginningOfSpeech() {

    }

    override fun onRmsChanged(rmsdB: Float) {

    }

    override fun onBufferReceived(buffer: ByteArray) {

    }

    override fun onEndOfSpeech() {

    }

    /**
     * Also called directly by startListening when permission is missing.
     */
    override fun onError(error: Int) {

        mIsListening = false
        // The code is turned into readable text before it is handed to the listener.
        callbackHandler?.lizyFinishedWithError(getErrorText(error))
        callbackHandler = null

    }

    override fun onResults(results: Bundle) {

        mIsListening = false
        // The RESULTS_RECOGNITION list is passed as-is; Bundle.getStringArrayList returns null if
        // the key is absent.
        callbackHandler?.lizyFinishedWithResult(results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION))
        callbackHandler = null

    }

    override fun onPartialResults(partialResults: Bundle) {

    }

    override fun onEvent(eventType: Int, params: Bundle) {

    }

    /**
     * Read from preferences on every access, so changes apply immediately; defaults to true when
     * unset.
     */
    private val isVoiceControlEnabled: Boolean
        get() = PrefUtils.getBooleanPreference(mContext, "VOICE_CONTROL_ENABLED_PREF", true)

    companion object {

        // Passed to playWithLizy to tell question playback apart from plain speech.
        private val CALIBRATION_UTTERANCE_ID = "calibration utterance id"
        private val SPEAKING_UTTERANCE_ID = "speaking utterance id"

        private var sInstance: LizyManager? = null

        // Synchronized so that concurrent first calls create a single instance. Storing the
        // application context keeps the singleton from holding an Activity.
        @Synchronized
        fun getInstance(context: Context): LizyManager {
            if (sInstance == null) sInstance = LizyManager(context.applicationContext)
            return sInstance as LizyManager
        }

        // Recomputed on each access from the device's current hour: 12–17 gives afternoon, 18–23
        // evening, and 0–11 morning (for example, hour 5 gives GOOD_MORNING).
        private val greetingMessage: VoiceMessage
            get() {

                val c = Calendar.getInstance()
                val hour = c.get(Calendar.HOUR_OF_DAY)

                return if (hour in 12..17) {
                    VoiceMessage.GOOD_AFTERNOON
                } else if (hour in 18..23) {
                    VoiceMessage.GOOD_EVENING
                } else {
                    VoiceMessage.GOOD_MORNING
                }

            }

        // Uses the same hour bands as greetingMessage, so a wish always matches the greeting
        // spoken in the same hour.
        private val wishMessage: VoiceMessage
            get() {

                val c = Calendar.getInstance()
                val hour = c.get(Calendar.HOUR_OF_DAY)

                return if (hour in 12..17) {
                    VoiceMessage.WISH_NICE_AFTERNOON
                } else if (hour in 18..23) {
                    VoiceMessage.WISH_NICE_EVENING
                } else {
                    VoiceMessage.WISH_NICE_DAY
                }

            }

        internal val dailyQuoteMessage: VoiceMessage
            get() {
                // A fresh Random on each access picks any quote with equal chance; an empty quote
                // list would make nextInt throw.
                val r = Random()
                val i = r.nextInt(VoiceMessageGroup.DAILY_QUOTES_LIST.messages.size)
                return VoiceMessageGroup.DAILY_QUOTES_LIST.messages[i]
            }

        /**
         * @param error code is defined in [SpeechRecognizer]
         * @return error description string
         */
        private fun getErrorText(error: Int): String {

            // Codes not listed below fall through to the generic retry text.
            return when (error) {

                SpeechRecognizer.ERROR_AUDIO -> "Audio recording error"
                SpeechRecognizer.ERROR_CLIENT -> "Client side error"
                SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS -> "Insufficient permissions"
                SpeechRecognizer.ERROR_NETWORK -> "Network error"
                SpeechRecognizer.ERROR_NETWORK_TIMEOUT -> "Network timeout"
                SpeechRecognizer.ERROR_NO_MATCH -> "No match"
                SpeechRecognizer.ERROR_RECOGNIZER_BUSY -> "RecognitionService busy"
                SpeechRecognizer.ERROR_SERVER -> "error from server"
                SpeechRecognizer.ERROR_SPEECH_TIMEOUT -> "No speech input"
                else -> "Didn't understand, please try again."

            }

        }
    }
}
