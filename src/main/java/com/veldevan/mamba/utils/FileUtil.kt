/*
 * Copies, decodes and stores image files for the app, centred on a single avatar kept in the app's
 * external pictures directory. Uri and File sources are copied with file channels, either into
 * private internal storage or to a given destination, and bitmaps are written out as PNG. A
 * temporary avatar is first copied or saved to a fixed tmp file. prepareAvatar then downsamples it
 * to about 256 pixels and bakes its EXIF rotation into the pixels, overwriting that same file. The
 * final avatar lives under a fixed name that getAvatarFile and getAvatar look up, and clearAvatar
 * removes the whole directory.
 */
package com.veldevan.mamba.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore

import androidx.core.content.FileProvider

import com.veldevan.mamba.MyApp

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException

object FileUtil {
    const val FILE_PROVIDER_AUTHORITY = "com.veldevan.mamba.fileprovider"
    private const val AVATAR_FILE = "avatar"
    private const val AVATAR_FILE_TMP = "avatar_tmp"
    private const val AVATARS_DIR = "avatars"

    /**
     * Resolved once, when the object is first used. It is null when external storage is
     * unavailable; then getAvatarFile returns null and clearAvatar does nothing.
     */
    val avatarDir: File? = MyApp.context.getExternalFilesDir(Environment.DIRECTORY_PICTURES)

    /**
     * Copies the content behind src into the app's private files directory, replacing any file of
     * the same name. A null or empty newName falls back to the display name reported by the
     * content resolver. IO failures propagate to the caller.
     */
    @Throws(IOException::class)
    fun copyToAppInternal(src: Uri, newName: String?) {
        val context = MyApp.context
        context.contentResolver.openFileDescriptor(src, "r").use { srcPfd ->
            val srcFileDescriptor = srcPfd?.fileDescriptor
            FileInputStream(srcFileDescriptor).channel.use { fileInput ->
                context.openFileOutput(newName.let { if (it.isNullOrEmpty()) getName(src) else it }, Context.MODE_PRIVATE).channel.use { fileOutput ->
                    fileOutput.transferFrom(fileInput, 0, fileInput.size())
                }
            }
        }
    }

    /**
     * Queries only the display-name column and reads it from the first row; the cursor is closed
     * before returning.
     */
    private fun getName(uri: Uri): String {
        val context = MyApp.context
        val projection: Array<out String>? = arrayOf(MediaStore.Images.Media.DISPLAY_NAME)
        val query = context.contentResolver.query(uri, projection, null, null, null)
        query?.moveToFirst()
        val columnIndex: Int? =
            query?.let { projection?.let { it1 -> query.getColumnIndex(it1.get(0)) } }
        var arg = ""
        if (columnIndex != null) {
            arg = query!!.getString(columnIndex)
        }
        query?.close()
        return arg
    }

    /**
     * Same private copy for a plain file, but only a null newName falls back to src.name.
     */
    @Throws(IOException::class)
    fun copyToAppInternal(src: File, newName: String?) {
        val context = MyApp.context
        FileInputStream(src).channel.use { fileInput ->
            context.openFileOutput(newName ?: src.name, Context.MODE_PRIVATE).channel.use { fileOutput ->
                fileOutput.transferFrom(fileInput, 0, fileInput.size())
            }
        }
    }


    /**
     * Creates missing parent directories first, then copies by channel transfer. Failures are
     * printed and not rethrown, so callers such as saveAvatar carry on without knowing whether the
     * copy happened.
     */
    fun copy(src: File, dest: File) {
        dest.parentFile?.mkdirs()
        try {
            FileInputStream(src).channel.use { fileInput ->
                FileOutputStream(dest).channel.use { fileOutput ->
                    fileOutput.transferFrom(fileInput, 0, fileInput.size())
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Uri form of copy, reading through a file descriptor from the content resolver, with the same
     * directory creation and error handling.
     */
    fun copy(src: Uri, dest: File) {
        dest.parentFile?.mkdirs()
        try {
            MyApp.context.contentResolver.openFileDescriptor(src, "r").use { srcPfd ->
                FileInputStream(
                    srcPfd?.fileDescriptor
                ).channel.use { fileInput ->
                    FileOutputStream(dest).channel.use { fileOutput ->
                        fileOutput.transferFrom(fileInput, 0, fileInput.size())
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun save(bitmap: Bitmap, dst: File) {
        dst.parentFile?.mkdirs()
        val bos = ByteArrayOutputStream()
        // PNG is lossless, so the encoder ignores the quality argument 0.
        bitmap.compress(Bitmap.CompressFormat.PNG, 0, bos)
        // The whole encoded image is buffered in memory, then written out in 1 KB chunks; both
        // streams are closed even if a write fails.
        val bis = ByteArrayInputStream(bos.toByteArray())
        val fos = FileOutputStream(dst)
        val buffer = ByteArray(1024)
        try {
            var read = bis.read(buffer)
            while (read > 0) {
                fos.write(buffer, 0, read)
                read = bis.read(buffer)
            }
        } finally {
            fos.close()
            bis.close()
        }
    }

    /**
     * Returns null when the file is null or missing; BitmapFactory also yields null for content it
     * cannot decode.
     */
    fun getBitmap(file: File?): Bitmap? {
        if (file == null)
            return null

        return try {
            FileInputStream(file).use { BitmapFactory.decodeStream(it) }
        } catch (e: FileNotFoundException) {
            e.printStackTrace()
            null
        }
    }

    /**
     * Picks a power-of-two subsampling factor from the bounds left in options by a bounds-only
     * decode. Example: a 4000x3000 image with a 256x256 request gives halves of 2000 and 1500. The
     * factor doubles to 2, 4 and 8, then stops because 1500/8 = 187 is below 256. It returns 8, so
     * the decoded bitmap is 500x375. Images already within the request keep factor 1.
     */
    private fun calculateInSampleSize(
        options: BitmapFactory.Options,
        reqWidth: Int,
        reqHeight: Int
    ): Int {
        // Raw height and width of image
        val height = options.outHeight
        val width = options.outWidth
        var inSampleSize = 1
        if (height > reqHeight || width > reqWidth) {
            val halfHeight: Int = height / 2
            val halfWidth: Int = width / 2
            // Calculate the largest inSampleSize value that is a power of 2 and keeps both
            // height and width larger than the requested height and width.
            while (halfHeight / inSampleSize >= reqHeight && halfWidth / inSampleSize >= reqWidth) {
                inSampleSize *= 2
            }
        }
        return inSampleSize
    }

    /**
     * Makes two passes over the same file. The first pass only fills outWidth and outHeight,
     * without allocating pixels; the second decodes with the computed factor. Each pass opens a
     * fresh stream because the first stream is consumed.
     */
    private fun decodeSampledBitmap(
        file: File,
        reqWidth: Int,
        reqHeight: Int
    ): Bitmap? {
        // First decode with inJustDecodeBounds=true to check dimensions
        return BitmapFactory.Options().run {
            inJustDecodeBounds = true
            FileInputStream(file).use { BitmapFactory.decodeStream(it, null, this) }

            // Calculate inSampleSize
            inSampleSize = calculateInSampleSize(this, reqWidth, reqHeight)

            // Decode bitmap with inSampleSize set
            inJustDecodeBounds = false

            FileInputStream(file).use { BitmapFactory.decodeStream(it, null, this) }
        }
    }

    /**
     * Overwrites the final avatar file with a copy of src.
     */
    fun saveAvatar(src: File) = copy(src, File(avatarDir, AVATAR_FILE))

    fun saveAvatar(bitmap: Bitmap) = save(bitmap, File(avatarDir, AVATAR_FILE))

    fun getAvatar(): Bitmap? = getBitmap(getAvatarFile())

    fun getPredefinedAvatar(name: String): Bitmap? {
        return try {
            MyApp.context.assets.open("$AVATARS_DIR/$name").use { BitmapFactory.decodeStream(it) }
        } catch (e: FileNotFoundException) {
            e.printStackTrace()
            null
        }
    }

    /**
     * Scans the directory listing, so it yields null both when no avatar has been saved and when
     * the directory is unavailable.
     */
    fun getAvatarFile(): File? = avatarDir?.listFiles()?.firstOrNull { it.name == AVATAR_FILE }

    /**
     * Copies the picked image to the fixed tmp file and prepares it in place; each call overwrites
     * the previous tmp avatar.
     */
    fun saveAvatarTmp(src: Uri): File = File(avatarDir, AVATAR_FILE_TMP).also {
        copy(src, it)
        prepareAvatar(it)
    }

    /**
     * Wraps src in a FileProvider content Uri so that the Uri overload does the copy and
     * preparation. getUriForFile throws unless src lies under a path configured for
     * FILE_PROVIDER_AUTHORITY.
     */
    fun saveAvatarTmp(src: File): File =
        FileProvider.getUriForFile(MyApp.context, FILE_PROVIDER_AUTHORITY, src).let {
            saveAvatarTmp(it)
        }

    fun saveAvatarTmp(bitmap: Bitmap): File = File(avatarDir, AVATAR_FILE_TMP).also {
        save(bitmap, it)
        prepareAvatar(it)
    }

    /**
     * Order matters here. The bitmap and the EXIF orientation are both read from the original file
     * before save overwrites it with a PNG that has no such tag, so the rotation ends up baked
     * into the pixels. If EXIF cannot be read, or the tag is normal or a flip, the matrix stays
     * identity and the image is only downsampled. If decoding fails, the file is left untouched.
     */
    private fun prepareAvatar(file: File) {
        val avatarBitmap = decodeSampledBitmap(file, 256, 256)
        val matrix = Matrix()
        try {
            val ei = ExifInterface(file.path)
            val orientation: Int = ei.getAttributeInt(
                ExifInterface.TAG_ORIENTATION,
                ExifInterface.ORIENTATION_NORMAL
            )
            when (orientation) {
                ExifInterface.ORIENTATION_ROTATE_90 -> matrix.postRotate(90F)
                ExifInterface.ORIENTATION_ROTATE_180 -> matrix.postRotate(180F)
                ExifInterface.ORIENTATION_ROTATE_270 -> matrix.postRotate(270F)
            }
        } catch (e: IOException) {
            e.printStackTrace()
        }

        avatarBitmap?.let {
            val rotatedBitmap = Bitmap.createBitmap(
                it, 0, 0, it.width, it.height,
                matrix, true
            )
            save(rotatedBitmap, file)
        }
    }

    /**
     * Deletes the whole pictures directory, including the final and tmp avatars and anything else
     * stored there.
     */
    fun clearAvatar() {
        avatarDir?.deleteRecursively()
    }
}
