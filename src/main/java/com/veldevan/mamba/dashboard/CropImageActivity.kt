/*
 * Shows an image file in a cropping view and, on Done, writes the cropped bitmap to disk and
 * returns that file to the launching fragment. editFile passes the source and an optional
 * destination as File extras. Done calls croppedImageAsync, and its completion listener saves the
 * crop and finishes with RESULT_OK. getSavedFile reads the written file back out of the result
 * Intent.
 */
package com.veldevan.mamba.dashboard

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.Button

import com.canhub.cropper.CropImageView
import com.veldevan.mamba.AbsActivity
import com.veldevan.mamba.AbsFragment
import com.veldevan.mamba.R
import com.veldevan.mamba.utils.FileUtil

import java.io.File

class CropImageActivity : AbsActivity() {
    private var src: File? = null
    private var dst: File? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_crop_image)

        // KEY_SRC must be present, because a cast of a missing extra to the non-null File type
        // throws.
        src = intent.getSerializableExtra(KEY_SRC) as File
        dst = intent.getSerializableExtra(KEY_DST) as File?
        val file = src!!
        val image = FileUtil.getBitmap(file)
        // If the bitmap cannot be loaded, the crop view is left empty.
        if (image != null) {
            findViewById<CropImageView>(R.id.cropImageView).setImageBitmap(image)
        }

        findViewById<CropImageView>(R.id.cropImageView).setOnCropImageCompleteListener { _, result ->
            // Without a destination the crop overwrites the source file
            val file: File = dst ?: src!!
            val croppedImage = result.bitmap
            // When the crop yields no bitmap, nothing is written, yet RESULT_OK is still returned
            // with the target file.
            if (croppedImage != null) {
                FileUtil.save(croppedImage, file)
            }

            setResult(Activity.RESULT_OK, Intent().apply {
                putExtra(KEY_DST, file)
            })
            finish()
        }

        findViewById<Button>(R.id.cancelBtn).setOnClickListener {
            finish()
        }

        findViewById<Button>(R.id.doneBtn).setOnClickListener {
            findViewById<CropImageView>(R.id.cropImageView).croppedImageAsync()
        }
    }


    companion object {
        private const val KEY_SRC = "KEY_SRC"
        private const val KEY_DST = "KEY_DST"

        fun editFile(fragment: AbsFragment, requestCode: Int, file: File, dest: File? = null) {
            fragment.startActivityForResult(Intent(fragment.context, CropImageActivity::class.java).apply {
                putExtra(KEY_SRC, file)
                putExtra(KEY_DST, dest)
            }, requestCode)
        }

        /**
         * After a finished crop this is the written file: the destination if one was given,
         * otherwise the source.
         */
        fun getSavedFile(intent: Intent): File? {
            return intent.getSerializableExtra(KEY_DST) as File?
        }
    }
}
