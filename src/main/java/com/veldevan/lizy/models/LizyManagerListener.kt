package com.veldevan.lizy.models

/**
 * Outcome of a spoken question: the recognised sentences, or why none came.
 */
interface LizyManagerListener {
    fun lizyFinishedWithResult(results: ArrayList<String>?)
    fun lizyFinishedWithError(errorMessage: String)
}
