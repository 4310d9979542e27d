package com.veldevan.mamba.logfiles

import android.content.Context
import android.util.Log
import org.joda.time.DateTime
import timber.log.Timber
import java.io.File
import java.io.FileWriter
import java.io.IOException

/**
 * Timber tree writing each log line to a daily file "dd-MM-YYYY.txt" in the log directory; a new
 * file starts with the given header (device description).
 */
class FileLoggingTree(context: Context, private val header: String) : Timber.Tree() {

    private val appContext = context.applicationContext

    override fun log(priority: Int, tag: String?, message: String, t: Throwable?) {
        val dir = getLogDirectory(appContext) ?: return
        val now = DateTime.now()
        // Same name pattern as FileUtil.getTodaysLogFile
        val file = File(dir, now.toString("dd-MM-YYYY") + ".txt")
        try {
            synchronized(FileLoggingTree::class.java) {
                val isNew = !file.exists()
                FileWriter(file, true).use { writer ->
                    if (isNew) writer.append(header)
                    writer.append(now.toString("HH:mm:ss.SSS"))
                        .append(' ').append(priorityLetter(priority))
                        .append('/').append(tag ?: "-")
                        .append(": ").append(message).append('\n')
                }
            }
        } catch (e: IOException) {
            Log.e("FileLoggingTree", "Cannot write log file", e)
        }
    }

    private fun priorityLetter(priority: Int): Char = when (priority) {
        Log.VERBOSE -> 'V'
        Log.DEBUG -> 'D'
        Log.INFO -> 'I'
        Log.WARN -> 'W'
        Log.ERROR -> 'E'
        else -> 'A'
    }

    companion object {
        private const val LOG_DIRECTORY = "ExampleTechLogs"

        /**
         * The folder of the daily log files (also where sendLogFiles puts its zip); null when it
         * can't be made.
         */
        fun getLogDirectory(context: Context): File? {
            val dir = File(context.cacheDir, LOG_DIRECTORY)
            return if (dir.exists() || dir.mkdirs()) dir else null
        }
    }
}
