/*
 * Callbacks from voice playback: progress position and duration, then completion.
 */
package com.veldevan.lizy

interface VoiceManagerPlaybackListener {
    fun playbackUpdate(currentPosition: Int, duration: Int)

    fun playbackCompleted()
}
