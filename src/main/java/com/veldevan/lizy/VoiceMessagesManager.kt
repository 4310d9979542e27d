/*
 * Plays, records and deletes voice clips for each message, and speaks the message text when no
 * clip exists. A request to startPlaybackWithPreferencesCheck or startPlayback first stops current
 * output and stores the caller's listener in playbackListener. It then plays a bundled asset or a
 * recorded file through MediaPlayer, or it speaks stored or default text through a TextToSpeech
 * engine that is created only when first needed. Both paths finish in notifyPlaybackCompleted,
 * which clears the listener before calling it, so a second completion for the same request finds
 * no listener. Recording blocks playback and deletion through recordingInProgress, and the
 * progress ticks and speech callbacks all run on the one Handler.
 */
package com.veldevan.lizy

import android.content.Context
import android.media.MediaPlayer
import android.media.MediaRecorder
import android.os.Handler
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import android.text.TextUtils
import com.veldevan.lizy.utils.PrefUtils
import timber.log.Timber
import java.io.File
import java.io.IOException
import java.util.Locale
import java.util.concurrent.TimeUnit

class VoiceMessagesManager(private val context: Context) {
    /**
     * Delay in milliseconds between progress reports while MediaPlayer plays, about 25 reports a
     * second.
     */
    private val PROGRESS_UPDATE_INTERVAL: Long = 40

    private var recorder: MediaRecorder? = null
    private var player: MediaPlayer? = null
    /**
     * Listener for the active request. startPlayback and playWithLizy compare against it to ignore
     * a repeat, and stopPlaying and notifyPlaybackCompleted set it back to null.
     */
    internal var playbackListener: VoiceManagerPlaybackListener? = null
    private var recordingInProgress: Boolean = false
    /**
     * Handler() with no argument binds to the Looper of the constructing thread, so the manager
     * must be built on a thread that has one, and all posted work runs there.
     */
    internal val handler: Handler = Handler()

    interface TextToSpeechInitListener {
        fun onEngineReady(textToSpeechEngine: TextToSpeech?)
        fun onEngineFailed()
    }

    /**
     * Reposts itself every interval until removed by the completion listener, the error listener
     * or stopPlaying. If player is null it reports position -1 and duration 0.
     */
    private val progressUpdateRunnable = object : Runnable {
        override fun run() {
            playbackListener?.playbackUpdate(player?.currentPosition ?: -1, player?.duration ?: 0)
            handler.postDelayed(this, PROGRESS_UPDATE_INTERVAL)
        }
    }

    private var textToSpeechEngine: TextToSpeech? = null
    private var textToSpeechInitInProgress: Boolean = false

    /**
     * The field is copied and cleared before the call. A listener that starts the next message
     * from inside playbackCompleted can then store its new listener without it being wiped
     * afterwards.
     */
    private fun notifyPlaybackCompleted() {
        val listener = playbackListener
        playbackListener = null
        listener?.playbackCompleted()
    }

    companion object {
        /**
         * 60 000 ms, handed to MediaRecorder.setMaxDuration, which then reports
         * MEDIA_RECORDER_INFO_MAX_DURATION_REACHED.
         */
        val RECORDING_LIMIT_MILLIS: Long = TimeUnit.SECONDS.toMillis(60)

        /**
         * The global "SpeechToTextEnabled" switch defaults to on, while each group's own key
         * defaults to off, so a group whose preference was never set stays silent.
         */
        fun isVoiceMessagesGroupEnabled(context: Context, messageGroup: VoiceMessageGroup): Boolean {
            val speechToTextEnabled = PrefUtils.getBooleanPreference(context, "SpeechToTextEnabled", true)
            val groupEnabled = PrefUtils.getBooleanPreference(context, messageGroup.preferenceKey, false)
            return speechToTextEnabled && groupEnabled
        }

        /**
         * Daily quote clips ship as app assets and count as recorded without a file check. Other
         * messages count only if a file exists at the recording path.
         */
        fun hasRecordedAudio(context: Context, message: VoiceMessage): Boolean {
            if (VoiceMessageGroup.DAILY_QUOTES_LIST.containsMessage(message)) {
                return true
            }
            val file = File(getMessageFileName(context, message))
            return file.exists()
        }

        /**
         * Daily quotes get an asset-relative path read through AssetManager, and all other
         * messages get an absolute path under filesDir, such as <filesDir>/X.3gp for a message
         * named X. startRecording writes to the same path that startPlayback reads.
         */
        private fun getMessageFileName(context: Context, message: VoiceMessage): String {
            if (VoiceMessageGroup.DAILY_QUOTES_LIST.containsMessage(message)) {
                return "dailyQuoteMessages/${message.name}.mp3"
            }
            var messagesDir = context.filesDir
            return messagesDir.absolutePath + "/" + message.name + ".3gp"
        }

        /**
         * With one item every "%" is replaced, so "Hi %!" with ["Bob"] gives "Hi Bob!". With more
         * items the placeholders are numbered from 1, so "1% and 2%" with ["a","b"] gives "a and
         * b". With zero items the text is returned unchanged.
         */
        fun formatString(stringToFormat: String, items: Array<out String>): String {
            var output = stringToFormat
            if (items.size == 1) {
                output = stringToFormat.replace("%", items.get(0))
            } else {
                for (i in items.indices) {
                    output = output.replace("${i + 1}%", items.get(i))
                }
            }
            return output
        }
    }

    /**
     * When nothing is active, both calls only reset fields and log.
     */
    fun stop() {
        stopPlaying()
        stopRecording()
    }

    /**
     * Only the speech engine is shut down here. MediaPlayer and MediaRecorder are released through
     * stop.
     */
    fun destroy() {
        textToSpeechEngine?.shutdown()
    }

    /**
     * The first group that contains the message decides, checked in this order. Daily quotes are
     * tested against the DAILY_QUOTES_GROUP preference rather than the list. A message in no group
     * always plays. A disabled group reports completion straight to the given listener and leaves
     * the current playback running.
     */
    fun startPlaybackWithPreferencesCheck(message: VoiceMessage, voicePlaybackListener: VoiceManagerPlaybackListener?, vararg additionalParams: String) {
        when {
            VoiceMessageGroup.GREETINGS.containsMessage(message) -> {
                if (!isVoiceMessagesGroupEnabled(context, VoiceMessageGroup.GREETINGS)) {
                    voicePlaybackListener?.playbackCompleted()
                    return
                }
            }
            VoiceMessageGroup.FIND_MY_CAR.containsMessage(message) -> {
                if (!isVoiceMessagesGroupEnabled(context, VoiceMessageGroup.FIND_MY_CAR)) {
                    voicePlaybackListener?.playbackCompleted()
                    return
                }
            }
            VoiceMessageGroup.DAILY_QUOTES_LIST.containsMessage(message) -> {
                if (!isVoiceMessagesGroupEnabled(context, VoiceMessageGroup.DAILY_QUOTES_GROUP)) {
                    voicePlaybackListener?.playbackCompleted()
                    return
                }
            }
            message == VoiceMessage.FEEDBACK -> {
                if (!isVoiceMessagesGroupEnabled(context, VoiceMessageGroup.FEEDBACK)) {
                    voicePlaybackListener?.playbackCompleted()
                    return
                }
            }
            VoiceMessageGroup.I_BEACONS.containsMessage(message) -> {
                if (!isVoiceMessagesGroupEnabled(context, VoiceMessageGroup.I_BEACONS)) {
                    voicePlaybackListener?.playbackCompleted()
                    return
                }
            }
        }
        startPlayback(message, voicePlaybackListener, *additionalParams)
    }

    /**
     * While recording, it returns without ever calling the listener.
     */
    fun startPlayback(message: VoiceMessage, voicePlaybackListener: VoiceManagerPlaybackListener?, vararg additionalParams: String) {
        if (isRecording()) {
            return
        }
        // A call with the listener already set is ignored, so a repeated request does not restart
        // playback.
        if (voicePlaybackListener != null && playbackListener == voicePlaybackListener) {
            return
        }
        // Any earlier listener is cleared without a completion call before the new one is stored.
        stopPlaying()
        playbackListener = voicePlaybackListener

        var fileName = getMessageFileName(context, message)
        // The speech path below still reports completion through the listener stored above.
        if (!hasRecordedAudio(context, message)) {
            Timber.i("No file to play: " + message + " file: " + fileName)
            playText(message, additionalParams)
            return
        }
        Timber.i("Playback started")
        var player = MediaPlayer()
        try {
            if (VoiceMessageGroup.DAILY_QUOTES_LIST.containsMessage(message)) {
                // An asset clip is read through a descriptor window, given by start offset and
                // length, into the packaged file.
                val assetFileDescriptor = context.assets.openFd(fileName)
                player.setDataSource(assetFileDescriptor.fileDescriptor, assetFileDescriptor.startOffset, assetFileDescriptor.length)
                assetFileDescriptor.close()
            } else {
                player.setDataSource(fileName)
            }
            player.setOnCompletionListener(object : MediaPlayer.OnCompletionListener {
                override fun onCompletion(p0: MediaPlayer?) {
                    handler.removeCallbacks(progressUpdateRunnable)
                    notifyPlaybackCompleted()
                    Timber.i("Playback completed")
                }
            })
            player.setOnErrorListener(object : MediaPlayer.OnErrorListener {
                override fun onError(p0: MediaPlayer?, what: Int, extra: Int): Boolean {
                    handler.removeCallbacks(progressUpdateRunnable)
                    notifyPlaybackCompleted()
                    Timber.w("Playback error: " + what + " - " + extra)
                    // Returning true keeps MediaPlayer from also calling the completion listener.
                    return true
                }
            })
            // prepare is synchronous and blocks the calling thread until the source is ready.
            player.prepare()
            player.start()
            // Zero delay sends the first progress report right away.
            handler.postDelayed(progressUpdateRunnable, 0)
        } catch (exception: Exception) {
            // Only these four exception types are reported to the listener, and any other
            // exception is rethrown. Posting the call means the listener runs after startPlayback
            // has returned.
            if (exception is IOException
                    || exception is IllegalArgumentException
                    || exception is SecurityException
                    || exception is IllegalStateException) {
                Timber.e(exception, "startPlayback() failed")
                val listener = playbackListener
                playbackListener = null
                handler.post { listener?.playbackCompleted() }
            } else {
                throw exception
            }
        }
        // The field is assigned even after a caught failure, so the next stopPlaying releases that
        // player too.
        this.player = player
    }

    fun stopPlaying() {
        handler.removeCallbacks(progressUpdateRunnable)
        // A stopped playback reports no completion: its listener would start the next step of
        // its chain, and a listener set right after this call must not hear of the one replaced.
        playbackListener = null
        // Also cuts off any speech in progress, so one stop covers both output paths.
        textToSpeechEngine?.stop()
        player?.release()
        player = null
        Timber.i("Playback stopped")
    }

    /**
     * Speaks raw text under the caller's utterance id, with the same recording, repeat-listener
     * and stop-first checks as startPlayback.
     */
    fun playWithLizy(message: String, messageId: String, voicePlaybackListener: VoiceManagerPlaybackListener?) {
        if (isRecording()) {
            return
        }
        if (voicePlaybackListener != null && playbackListener == voicePlaybackListener) {
            return
        }
        stopPlaying()
        playbackListener = voicePlaybackListener
        playWithLizy(message, messageId)
    }

    private fun playText(message: VoiceMessage, additionalParams: Array<out String>) {
        // Text saved by setTextForMessage under the message name is used ahead of the message's
        // default text.
        var textToSay: String = (PrefUtils.getStringPreference(context, message.name)
                ?: message.getDefaultMessage(context))

        // Prepare message if needed
        textToSay = formatString(textToSay, additionalParams)

        playWithLizy(textToSay, message.name)
    }

    private fun playWithLizy(message: String, id: String) {
        // For empty text nothing is spoken and no completion callback is made.
        if (!TextUtils.isEmpty(message)) {
            getTextToSpeechEngine(object : TextToSpeechInitListener {
                override fun onEngineReady(textToSpeechEngine: TextToSpeech?) {
                    var map: HashMap<String, String> = HashMap<String, String>(1)
                    map.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, id)
                    // QUEUE_FLUSH drops any speech still queued. The id comes back in the
                    // utterance callbacks, which do not read it.
                    textToSpeechEngine?.speak(message, TextToSpeech.QUEUE_FLUSH, map)
                }

                override fun onEngineFailed() {
                    Timber.w("TextToSpeech engine failed!")
                    notifyPlaybackCompleted()
                }
            })
        }
    }

    /**
     * Has three outcomes. During an ongoing init it fails at once instead of waiting. With no
     * engine it creates one and answers later from OnInitListener. With an existing engine it
     * stops current speech and answers right away.
     */
    private fun getTextToSpeechEngine(listener: TextToSpeechInitListener?) {
        if (textToSpeechInitInProgress) {
            Timber.w("TextToSpeech not ready yet!")
            listener?.onEngineFailed()
        } else if (textToSpeechEngine == null) {
            textToSpeechInitInProgress = true
            textToSpeechEngine = TextToSpeech(context, TextToSpeech.OnInitListener { status ->
                if (status != TextToSpeech.SUCCESS) {
                    Timber.w("TextToSpeech init failed!")
                    // A failed engine is shut down and cleared, so the next request builds a fresh
                    // one.
                    textToSpeechEngine?.shutdown()
                    textToSpeechEngine = null
                    textToSpeechInitInProgress = false
                    listener?.onEngineFailed()
                } else {
                    // The language is fixed to English, and missing data or no support counts as a
                    // failed init.
                    var result = textToSpeechEngine?.setLanguage(Locale.ENGLISH)
                    if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                        Timber.w("This Language is not supported")
                        textToSpeechEngine?.shutdown()
                        textToSpeechEngine = null
                        textToSpeechInitInProgress = false
                        listener?.onEngineFailed()
                    } else {
                        // The utterance listener is attached before onEngineReady, so the first
                        // speak call's callbacks are received.
                        setupTextToSpeechUtteranceListener()
                        textToSpeechInitInProgress = false
                        Timber.i("TextToSpeech init finished")
                        listener?.onEngineReady(textToSpeechEngine)
                    }
                }
            })
        } else {
            textToSpeechEngine?.stop()
            Timber.w("TextToSpeech ready!")
            listener?.onEngineReady(textToSpeechEngine)
        }
    }

    private fun setupTextToSpeechUtteranceListener() {
        textToSpeechEngine?.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
            // Speech callbacks come from the engine's own thread, and each one is posted to the
            // handler so playbackListener is read on the manager's thread. Speech has no position,
            // so start is reported as update (1, 1).
            override fun onStart(s: String) {
                handler.post(object : Runnable {
                    override fun run() {
                        playbackListener?.playbackUpdate(1, 1)
                    }
                })
            }

            override fun onDone(s: String) {
                handler.post(object : Runnable {
                    override fun run() {
                        notifyPlaybackCompleted()
                    }
                })
            }

            override fun onError(s: String) {
                handler.post(object : Runnable {
                    override fun run() {
                        notifyPlaybackCompleted()
                    }
                })
            }
        })
    }

    /**
     * Reflects MediaPlayer only, so it returns false while text is being spoken.
     */
    fun isPlaying(): Boolean {
        return player?.isPlaying ?: false
    }

    /**
     * Ignored while already recording. recordingInProgress is set before prepare, so playback and
     * deletion are refused from this point on.
     */
    fun startRecording(message: VoiceMessage, recordingListener: VoiceManagerRecordingListener?) {
        if (isRecording()) {
            return
        }
        stopPlaying()
        Timber.i("Recording started")
        recordingInProgress = true

        var recorder: MediaRecorder = MediaRecorder()
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC)
        recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP)
        // Records over any earlier clip for this message, since the path is the same one playback
        // reads.
        recorder.setOutputFile(getMessageFileName(context, message))
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB)
        recorder.setMaxDuration(RECORDING_LIMIT_MILLIS.toInt())
        recorder.setOnInfoListener(object : MediaRecorder.OnInfoListener {
            override fun onInfo(mediaRecorder: MediaRecorder?, what: Int, extra: Int) {
                when (what) {
                    MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED -> {
                        // stopRecording finalises the file and clears the flag before the listener
                        // hears of completion.
                        stopRecording()
                        recordingInProgress = false
                        recordingListener?.recordingCompleted()
                        Timber.i("Recording max duration reached")
                    }
                    MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED -> {
                        stopRecording()
                        recordingInProgress = false
                        recordingListener?.recordingCompleted()
                        Timber.i("Recording max file size reached")
                    }
                    else -> {
                        Timber.i("Recording info update: " + what + " - " + extra)
                    }
                }
            }
        })
        recorder.setOnErrorListener(object : MediaRecorder.OnErrorListener {
            override fun onError(mediaRecorder: MediaRecorder?, what: Int, extra: Int) {
                // Only notifies and logs, leaving the recorder and recordingInProgress as they are
                // until stopRecording.
                recordingListener?.recordingCompleted()
                Timber.w("Recording error: " + what + " - " + extra)
            }
        })
        try {
            recorder.prepare()
        } catch (exception: Exception) {
            if (exception is IOException || exception is IllegalStateException) {
                Timber.e(exception, "startRecording() failed")
            } else {
                throw exception
            }
        }
        recorder.start()
        // Kept only after start, so stopRecording can stop and release this recorder.
        this.recorder = recorder
    }

    fun stopRecording() {
        // With no recorder these calls do nothing, but the flag is still reset.
        recorder?.stop()
        recorder?.release()
        recorder = null
        recordingInProgress = false
        Timber.i("Recording stopped")
    }

    private fun isRecording(): Boolean {
        return recordingInProgress
    }

    /**
     * Refused while recording, since the file may be the one being written. The boolean result of
     * delete is ignored.
     */
    fun deleteRecordedMessage(message: VoiceMessage) {
        if (isRecording()) {
            return
        }
        val file = File(getMessageFileName(context, message))
        if (file.exists()) {
            //noinspection ResultOfMethodCallIgnored
            file.delete()
            Timber.i("Recorded message removed")
        }
    }

    fun setTextForMessage(message: VoiceMessage, text: String?) {
        // Empty and null text are both stored as null.
        var textOrDefault = if (TextUtils.isEmpty(text)) {
            null
        } else {
            text
        }
        PrefUtils.setStringPreference(context, message.name, textOrDefault)
    }
}
