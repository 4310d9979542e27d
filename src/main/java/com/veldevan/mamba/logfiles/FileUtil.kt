/*
 * Manages files in the app cache. It stores a downloaded firmware archive in its own cache folder
 * and hands it out as a content URI. It also writes logged events to a text file and zips that
 * file for sharing, copies bundled assets into the cache, and lists log files by folder or by
 * today's date. Every shared URI comes from FileProvider with one fixed authority.
 * getFirmwareZipFileUri finds an archive only after saveResponseBodyAsFile has run, and
 * getLoggedEventsZipUri finds a log only after writeToFile.
 */
package com.veldevan.mamba.logfiles

import android.content.Context
import android.net.Uri

import androidx.core.content.FileProvider

import com.veldevan.mamba.MyApp
import com.veldevan.mamba.logfiles.model.Firmware
import com.veldevan.mamba.logfiles.model.SLEvent

import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStreamWriter
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

import okhttp3.ResponseBody

import org.joda.time.DateTime

object FileUtil {

    /**
     * This is read when the object is first initialised, so MyApp.instance must already be set
     * before FileUtil is touched.
     */
    private val cacheDir = MyApp.instance.cacheDir
    private val smartLogDir = File(cacheDir, "smart_log")

    val csvFile = File(cacheDir, "csv_trips.csv")


    private const val BUFFER_SIZE = 1024

    const val FIRMWARE_DIRECTORY = "/ScopeTechnologyFirmware"


    fun getFirmwareZipFileUri(context: Context): Uri? {
        // The folder is cleared before each download, so after a save the first listed file is the
        // archive written there.
        return getFirmwareDirectory(context)?.listFiles()?.first()?.let {
            return FileProvider.getUriForFile(context, "com.macif.drivers", it)
        }
    }


    fun saveResponseBodyAsFile(
        context: Context,
        result: Pair<Firmware, ResponseBody>

    ): Boolean {

        val tmpDir = File(context.cacheDir, FIRMWARE_DIRECTORY)
        // Clearing first drops any archive from an earlier revision; getFirmwareZipFile then
        // recreates the empty folder through getFirmwareDirectory.
        tmpDir.deleteRecursively()
        try {
            val (firmware, body) = result;
            val firmwareFile = getFirmwareZipFile(firmware.firmwareRevision, context)
            body.byteStream().use { inputStream ->
                FileOutputStream(firmwareFile).use { outputStream ->


                    val buffer = ByteArray(4096)
                    // Copies in 4096-byte chunks until read returns -1, writing only the count
                    // actually read each time.
                    while (true) {
                        val read = inputStream.read(buffer)
                        if (read == -1)
                            break
                        outputStream.write(buffer, 0, read)
                    }
                    outputStream.flush()

                    // Returning inside use still closes both streams; any IOException while
                    // opening or copying gives false instead.
                    return true
                }
            }
        } catch (e: IOException) {
            return false
        }
    }

    private fun getFirmwareZipFile(fileTitle: String, context: Context): File {

        // For example, "1.2 build:7" becomes "1.2_build7.zip".
        val editedFileTitle = fileTitle
            .replace(" ", "_")
            .replace(":", "")

        val directory: File? = getFirmwareDirectory(context)

        return File(directory, "$editedFileTitle.zip")
    }


    private fun getFirmwareDirectory(context: Context): File? {
        val directory = File(context.cacheDir, FIRMWARE_DIRECTORY)

        if (!directory.exists()) {
            // Returns null when the folder is missing and cannot be made.
            if (!directory.mkdir())
                return null
        }

        return directory
    }

    private fun getLoggedEventsFile(): File {
        smartLogDir.mkdir()

        return File(smartLogDir, "logged_events.txt")
    }

    fun writeToFile(events: MutableList<SLEvent>) {
        // FileOutputStream without the append flag truncates, so each call replaces the previous
        // log; each event is written as toString plus a newline.
        OutputStreamWriter(
            FileOutputStream(getLoggedEventsFile())
        ).use { writer ->
            events.forEach {
                writer.append(it.toString())
                    .append('\n')
            }
        }
    }

    private fun writeZipFile(input: File, output: File) {

        // Writes a single-entry archive named after the input file; closing through use finishes
        // the entry and the zip directory.
        ZipOutputStream(BufferedOutputStream(FileOutputStream(output))).use { out ->
            BufferedInputStream(
                FileInputStream(input.absolutePath), BUFFER_SIZE
            ).use { origin ->

                val data = ByteArray(BUFFER_SIZE)
                val entry = ZipEntry(input.name)

                out.putNextEntry(entry)
                var count = origin.read(data, 0, BUFFER_SIZE)

                while (count != -1) {
                    out.write(data, 0, count)
                    count = origin.read(data, 0, BUFFER_SIZE)
                }
            }
        }
    }

    fun writeZipFile(files: List<File>, zipFile: String) {

        ZipOutputStream(BufferedOutputStream(FileOutputStream(zipFile))).use { out ->
            val data = ByteArray(BUFFER_SIZE)

            // Each file becomes a top-level entry named only by file.name, so two files with equal
            // names make putNextEntry throw ZipException.
            files.forEach { file ->

                BufferedInputStream(
                    FileInputStream(file.absolutePath), BUFFER_SIZE
                ).use { origin ->
                    val entry = ZipEntry(file.name)
                    out.putNextEntry(entry)
                    var count = origin.read(data, 0, BUFFER_SIZE)

                    while (count != -1) {
                        out.write(data, 0, count)
                        count = origin.read(data, 0, BUFFER_SIZE)
                    }
                }
            }
        }
    }

    fun getLoggedEventsZipUri(): Uri? {
        getLoggedEventsFile().let { file ->
            if (file.length() > 0) {
                File(smartLogDir, "logged_events.zip").let {
                    writeZipFile(file, it)

                    return FileProvider.getUriForFile(MyApp.context, "com.macif.drivers", it);
                }
            }
        }
        return null
    }


    fun copyAssetToCache(fileName: String): Uri? {
        val asset = MyApp.instance.assets.open(fileName)

        val destinFile = File(cacheDir, fileName)

        val output = BufferedOutputStream(FileOutputStream(destinFile))
        try {
            // Copies byte by byte. The asset is opened before try, so a missing asset throws
            // instead of returning null.
            var byte = asset.read()

            while (byte != -1) {
                output.write(byte)
                byte = asset.read()
            }

            return FileProvider.getUriForFile(MyApp.context, "com.macif.drivers", destinFile)

        } catch (e: IOException) {
            e.printStackTrace()
        } finally {
            // Runs on the success path too, flushing the buffered bytes before the caller uses the
            // URI.
            output.close()
            asset.close()
        }

        return null
    }

    /**
     * Recursively getting files from a directory
     * @param parentDir
     * @param recursively : if true then scan subdirectories recursively
     */
    fun getAllLogFiles(parentDir: File, recursively: Boolean = false): List<File> {
        return mutableListOf<File>().apply {
            parentDir.listFiles()?.forEach { file ->
                if (file.isDirectory) {
                    if (recursively)
                        // Nested calls pass false, so only parentDir and its direct subfolders are
                        // read; deeper folders are skipped.
                        addAll(getAllLogFiles(file, false)) // no need to scan nested ones
                } else {
                    add(file)
                }
            }
        }
    }

    fun getTodaysLogFile(parentDir: File): List<File> {

        // Matches files of any extension whose base name is today's day, month and year joined by
        // dashes.
        val today = DateTime.now().toString("dd-MM-YYYY")

        return mutableListOf<File>().apply {
            parentDir.listFiles()?.forEach { file ->
                if (file.isFile && file.nameWithoutExtension == today) {

                    add(file)
                }
            }
        }
    }


    fun createParentDirectories(inFile: File) {
        // A path without a parent does nothing; mkdirs creates every missing level.
        inFile.parentFile?.let { parentFile ->

            if (!parentFile.exists()) parentFile.mkdirs()
        }
    }
}
