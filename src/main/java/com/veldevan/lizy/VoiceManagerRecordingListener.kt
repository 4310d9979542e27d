/*
 * Single callback signalling that a voice recording has completed.
 */
package com.veldevan.lizy

interface VoiceManagerRecordingListener {
    fun recordingCompleted()
}
